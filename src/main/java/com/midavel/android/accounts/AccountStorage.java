/*
 * Keeps the account list in memory and in one encrypted file, and tells a single observer when it
 * changes. init sets the file path and AES-256 key and loads the list, so it must run before any
 * other call. Loading tries the v2 layout, then a Java-serialized old layout, then falls back to
 * an empty list. addOrUpdate and remove change the list under ACCOUNT_LIST_LOCK, rewrite the whole
 * file in v2 form, then notify. fromPreferences rebuilds the current account from preferences, and
 * remove uses it to flag deletion of that account.
 */
package com.midavel.android.accounts;

import android.content.Context;
import android.database.DataSetObserver;

import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.auth.Authorization;
import com.midavel.android.crypto.CryptoUtils;
import com.midavel.android.io.IoUtils;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;
import flexjson.ObjectBinder;
import flexjson.ObjectFactory;
import flexjson.transformer.StringTransformer;
import flexjson.transformer.Transformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class AccountStorage {
	/**
	 * Written as the file's first bytes; its length sets the header size used by both reader and
	 * writer.
	 */
	private static final byte[] VERSION_ID_V2 = "ACCLSTv2.0".getBytes();
	private static final Object ACCOUNT_LIST_LOCK = new Object();
	private static File accountStoragePath = null;
	private static SecretKeySpec storageSecretKeySpec = null;

	/**
	 * Null until init runs; getAccounts, find and isEmpty read it without the lock.
	 */
	private static List<UserAccount> accounts = null;
	/**
	 * Set by remove when the signed-in account is deleted; stays true until
	 * resetCurrentAccountDeletionStatus.
	 */
	private static boolean currentAccountWasDeleted = false;
	private static DataSetObserver dataSetObserver = null;

	static public final JSONSerializer jsonSerializer;
	static public final JSONDeserializer<UserAccount> accountJsonDeserializer = new JSONDeserializer<>();

	/**
	 * Writes a URL as its string form so it appears as a plain JSON string.
	 */
	private static final Transformer URL_TRANSFORMER = new StringTransformer() {
		@Override
		public void transform(Object object) {
			super.transform(object.toString());
		}
	};

	/**
	 * Reverse of URL_TRANSFORMER: rebuilds a URL from the stored string; null stays null.
	 */
	private static final ObjectFactory URL_OBJECT_FACTORY = new ObjectFactory() {
		@Override
		public Object instantiate(ObjectBinder objectBinder, Object o, Type type, Class aClass) {
			try {
				return o != null ? new URL(o.toString()) : null;
			} catch (MalformedURLException e) {
				// A malformed stored URL ends the v2 read at that account. The accounts read
				// before it are kept, and the old-format reader is not tried.
				throw new RuntimeException(e);
			}
		}
	};

	static {
		jsonSerializer = new JSONSerializer();
		// exclude("*.class") keeps class names out of the JSON, so the file holds only account
		// fields.
		jsonSerializer.transform(URL_TRANSFORMER, URL.class).exclude("*.class");
		accountJsonDeserializer.use(URL.class, URL_OBJECT_FACTORY);
	}

	public static void init(Context context) {
		AccountStorage.accountStoragePath = new File(context.getFilesDir(), "accounts.dat");

		String secretKeyString = context.getResources().getString(R.string.accountStoragePassword);
		AccountStorage.storageSecretKeySpec = CryptoUtils.createSecretKeySpecAES256(secretKeyString);

		readAccounts();
	}

	public static void setDataSetObserver(DataSetObserver dataSetObserver) {
		AccountStorage.dataSetObserver = dataSetObserver;
	}

	public static boolean isEmpty() {
		return accounts.isEmpty();
	}

	public static List<UserAccount> getAccounts() {
		return accounts;
	}

	/**
	 * Removes any equal account and puts this one first, so the latest change heads the list:
	 * updating B in [A, B, C] gives [B, A, C]. The file is rewritten while the lock is held; the
	 * observer is notified after release.
	 */
	public static void addOrUpdate(UserAccount account) {
		Utils.assertNotNull(account, "account");
		synchronized (ACCOUNT_LIST_LOCK) {
			accounts.remove(account);
			accounts.add(0, account);
			writeAccounts();
		}
		notifyAboutChanges();
	}

	public static boolean exists(UserAccount account) {
		UserAccount existingAccount = find(account);
		return existingAccount != null;
	}

	public static UserAccount findByPushNotificationId(String pushNotificationId) {
		Utils.assertNotNull(pushNotificationId, "pushNotificationId");
		for (UserAccount account : accounts) {
			if(account.pushNotificationId != null && account.pushNotificationId.equals(pushNotificationId)) {
				return account;
			}
		}
		return null;
	}

	/**
	 * Returns the stored instance equal to the argument, not the argument itself.
	 */
	public static UserAccount find(UserAccount accountToFind) {
		int index = accounts.indexOf(accountToFind);
		return index >= 0 ? accounts.get(index) : null;
	}

	public static UserAccount find(int hashCode) {
		for (UserAccount account : accounts) {
			if(account.hashCode() == hashCode) {
				return account;
			}
		}
		return null;
	}

	public static void remove(UserAccount accountToBeRemoved) {
		remove(accountToBeRemoved, true);
	}

	public static void removeWithoutClearingPrefs(UserAccount accountToBeRemoved) {
		remove(accountToBeRemoved, false);
	}

	/**
	 * The file is rewritten and the observer notified even when the account was not in the list.
	 * clearPrefs only decides whether Authorization.clearData runs; the deletion flag is set
	 * either way.
	 */
	private static void remove(UserAccount accountToBeRemoved, boolean clearPrefs) {
		synchronized (ACCOUNT_LIST_LOCK) {
			accounts.remove(accountToBeRemoved);
			writeAccounts();
		}

		UserAccount currentAccount = AccountStorage.fromPreferences();
		if (currentAccount != null && accountToBeRemoved.equals(currentAccount)) {
			currentAccountWasDeleted = true;
			if (clearPrefs)
				Authorization.clearData();

		}
		notifyAboutChanges();
	}

	public static boolean currentAccountWasDeleted() {
		return currentAccountWasDeleted;
	}

	public static void resetCurrentAccountDeletionStatus() {
		currentAccountWasDeleted = false;
	}

	@SuppressWarnings("deprecation")
	public static UserAccount fromPreferences() {
		Pref pref = AppActivity.instance.mPref;
		UserAccount account = pref.getAccount();
		if (account == null) {
			String serverString = pref.getServerString();
			String protocol = pref.getServerProtocol();
			String login = pref.getUserName();
			String password = pref.getPassword();
			try {
				if (serverString != null && protocol != null && login != null && password != null) {
					String port = pref.getServerPort();
					URL serverUrl = null;
					try { serverUrl = new URL(serverString); } catch (MalformedURLException ex) { ex.printStackTrace(); }
					if (serverUrl == null) {
						serverUrl = new URL(
								String.format("%s://%s%s",
										protocol,
										serverString,
										port.isEmpty() ? "" : String.format(":%s", port)));
					}
					account = new UserAccount(serverUrl, login, password);
				}
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
			}
		}

		return account;
	}

	private static void readAccounts() {
		// The old reader runs only when v2 returned null, and an empty list follows if both fail,
		// so accounts is never null after init.
		List<UserAccount> accs = readAccounts(new AccountV2_Reader());
		if (accs == null)
			accs = readAccounts(new OldFormatAccountReader());
		if (accs == null)
			accs = new LinkedList<>();
		synchronized (ACCOUNT_LIST_LOCK) {
			AccountStorage.accounts = accs;
		}
	}

	/**
	 * Returns null when the decrypting stream cannot be made, for example when the file does not
	 * exist, so neither reader runs. AccountV2_Reader ignores the stream and reads the file
	 * itself, since the v2 header is written unencrypted.
	 */
	private static List<UserAccount> readAccounts(AccountReader accountReader) {
		List<UserAccount> accounts = null;
		InputStream inputStream = createInputStream();
		if (inputStream == null)
			return null;
		accounts = accountReader.read(inputStream);
		try {
			inputStream.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return accounts;
	}

	public static void writeAccounts() {
		writeAccountsV2();
	}

	/**
	 * Returns null on any cipher setup failure or a missing file; the stream decrypts from the
	 * file's first byte.
	 */
	private static InputStream createInputStream() {
		InputStream inputStream = null;
		try {
			Cipher cipher = CryptoUtils.createCipherAES256(CryptoUtils.CipherMode.DECRYPT, storageSecretKeySpec);
			inputStream = new CipherInputStream(new FileInputStream(accountStoragePath), cipher);
		} catch (InvalidKeyException ex) {
			ex.printStackTrace();
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		} catch (NoSuchPaddingException ex) {
			ex.printStackTrace();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}
		return inputStream;
	}

	/**
	 * Runs on the caller's thread, after the lock has been released.
	 */
	private static void notifyAboutChanges() {
		if (dataSetObserver != null)
			dataSetObserver.onChanged();
	}

	private static class AccountV2_Reader implements AccountReader {
		@Override
		public List<UserAccount> read(InputStream inputStream) {
			return AccountStorage.readAccountsV2();
		}
	}

	private static class OldFormatAccountReader implements AccountReader {

		@SuppressWarnings("unchecked")
		@Override
		public List<UserAccount> read(InputStream inputStream) {
			List<UserAccount> userAccounts = null;
			try {
				ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
				AccountList accountList = (AccountList) objectInputStream.readObject();
				// Assigned only after readObject succeeds, so every caught failure returns null.
				userAccounts = new LinkedList<>();
				for (Account account : accountList) {
					userAccounts.add(new UserAccount(account));
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (ClassNotFoundException ex) {
				ex.printStackTrace();
			} catch (ClassCastException ex) {
				ex.printStackTrace();
			}
			return userAccounts;
		}
	}

	/**
	 * File layout is the version ID, then the encrypted byte array as IoUtils writes it.
	 * Decrypted, it holds a JSON list of accounts. A failure before that list is read returns null
	 * so the caller can fall back; a later one returns the accounts read so far.
	 */
	private static List<UserAccount> readAccountsV2() {
		FileChannel fileChannel = null;
		List<UserAccount> accounts = null;
		try {
			fileChannel = (new FileInputStream(accountStoragePath)).getChannel();
			byte[] versionId = new byte[VERSION_ID_V2.length];
			int versionIdBytesRead = fileChannel.read(ByteBuffer.wrap(versionId));
			// A file shorter than the header ends here with null, letting the old-format reader
			// try.
			if (versionIdBytesRead != versionId.length) {
				throw new IOException(String.format("Expected %s bytes for version ID, got %s", versionId.length, versionIdBytesRead));
			}
			// The catch-all below turns this into a null result, so an old-format file reaches
			// OldFormatAccountReader.
			if (!Arrays.equals(versionId, VERSION_ID_V2)) {
				throw new AccountFormatException(String.format(
						"Version ID doesn't match: expected '%s' (%s), got '%s' (%s)",
						new String(Hex.encodeHex(VERSION_ID_V2)),
						new String(VERSION_ID_V2),
						new String(Hex.encodeHex(versionId)),
						new String(versionId)));
			}
			byte[] encryptedSerializedAccounts = IoUtils.deserializeByteArray(fileChannel);
			Cipher cipher = CryptoUtils.createCipherAES256(CryptoUtils.CipherMode.DECRYPT, storageSecretKeySpec);
			byte[] serializedAccounts = CryptoUtils.crypt(cipher, encryptedSerializedAccounts);
			JSONDeserializer<List> listDeserializer = new JSONDeserializer<>();
			// Elements deserialize as plain maps; each is serialized back to JSON and read as a
			// UserAccount so URL_OBJECT_FACTORY turns the server string into a URL.
			List<Object> accountStrings = listDeserializer.deserialize(new String(serializedAccounts));
			accounts = new LinkedList<>();
			for (Object objAccStr : accountStrings) {
				String accStr = jsonSerializer.deepSerialize(objAccStr);
				accounts.add(accountJsonDeserializer.deserialize(accStr, UserAccount.class));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (fileChannel != null) {
			try {
				fileChannel.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		return accounts;
	}

	private static void writeAccountsV2() {
		FileChannel fileChannel = null;
		try {
			// FileOutputStream truncates the file, so the old contents are gone once this opens.
			fileChannel = (new FileOutputStream(accountStoragePath)).getChannel();
			// The header stays zero bytes until the payload is written and forced; only then is
			// the real version ID written. A write cut short earlier leaves a header that fails
			// the v2 check.
			long versionIdPosition = fileChannel.position();

			// first 10 bytes for version identifier space
			fileChannel.write(ByteBuffer.wrap(new byte[VERSION_ID_V2.length]));
			fileChannel.force(false);

			byte[] serializedAccounts = jsonSerializer.deepSerialize(accounts).getBytes();
			Cipher cipher = CryptoUtils.createCipherAES256(CryptoUtils.CipherMode.ENCRYPT, storageSecretKeySpec);
			byte[] encryptedSerializedAccounts = CryptoUtils.crypt(cipher, serializedAccounts);
			IoUtils.serializeByteArray(fileChannel, encryptedSerializedAccounts);
			fileChannel.force(false);

			fileChannel.position(versionIdPosition);
			fileChannel.write(ByteBuffer.wrap(VERSION_ID_V2));
			fileChannel.force(false);

			fileChannel.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Also covers failures before the close inside the try; closing an already closed channel
		// has no effect.
		if (fileChannel != null) {
			try {
				fileChannel.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Implementations return null when the data cannot be read in their format.
	 */
	private interface AccountReader {
		public List<UserAccount> read(InputStream inputStream);
	}

	/**
	 * Checked, so the catch-all in readAccountsV2 handles it like an I/O failure.
	 */
	private static class AccountFormatException extends Exception {
		public AccountFormatException(String detailMessage) {
			super(detailMessage);
		}
	}
}
