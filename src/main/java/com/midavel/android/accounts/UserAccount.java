package com.midavel.android.accounts;

import com.midavel.android.Utils;
import com.midavel.android.app.SiteMap;
import com.midavel.android.auth.Authorization;
import com.midavel.android.helpers.UrlRecognizer;

import java.net.URL;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This is a more complete representation of accounts managed by the application, which serve as a "workspace" for
 * different tasks.
 */
public class UserAccount
{
	/**
	 * URL of the server account is bound to
	 */
	public URL serverUrl = null;
	/**
	 * Login to access the workspace
	 */
	public String login = null;
	/**
	 * Password of the workspace account
	 */
	public String password = null;
	/**
	 * URL of the avatar
	 */
	public URL avatarUrl = null;
	/**
	 * Latest push notification ID associated with this account
	 */
	public String pushNotificationId = null;

	/**
	 * The URL of the last menu page opened in this account
	 */
	public String lastMenuPageUrl = null;

	/**
	 * The URL of the last content page opened in this account
	 */
	public String lastContentPageUrl = null;

	/**
	 * Whether user was already asked about Android Contacts synchronization for this account (regardless of the answer)
	 */
	public boolean askedForAndroidContactsSync = false;

	/**
	 * For AccountStorage's JSON deserializer, which calls it by reflection; every public constructor
	 * sets the server URL and login.
	 */
	private UserAccount()
	{
	}

	public UserAccount(URL serverUrl, String login, String password)
	{
		this.serverUrl = serverUrl;
		this.login = login;
		this.password = password;
	}

	/**
	 * Copies the credentials, avatar and push ID from the account. Last page URLs and the
	 * contacts-sync flag keep their defaults.
	 */
	public UserAccount(Account account)
	{
		this(account.serverUrl, account.login, account.password);
		this.avatarUrl = account.avatarUrl;
		this.pushNotificationId = account.pushNotificationId;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof UserAccount)
		{
			UserAccount account = (UserAccount) o;
			// Identity is server URL plus login only; password, avatar and page URLs are ignored.
			// Both fields must be non-null here. URLs compare as text, as hashCode hashes them, with
			// no host name lookup.
			return this.serverUrl.toString().equals(account.serverUrl.toString()) && this.login.equals(account.login);
		}
		else return false;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same two fields equals() compares, so equal accounts hash alike.
		return new HashCodeBuilder().append(this.serverUrl.toString()).append(this.login).toHashCode();
	}

	@Override
	public String toString()
	{
		return String.format(
				"\"%s\" at \"%s\" via \"%s\"%s",
				this.login,
				this.serverUrl.getHost(),
				this.serverUrl.getProtocol().toUpperCase(),
				Utils.formatPortIfNotDefault(this.serverUrl, " (port %s)")
		);
	}

	/**
	 * Get an informative representation of the account's server name and port
	 * @return Server host, followed by a colon and the port if it is not the default one
	 */
	public String getServerWithPort()
	{
		return String.format("%s%s", serverUrl.getHost(), Utils.formatPortIfNotDefault(serverUrl, ":%s"));
	}

	/**
	 * Overwrites avatar, push ID and both last page URLs from the response. The page URLs are
	 * resolved against serverUrl, so serverUrl must already be set.
	 */
	public void storeAuthorization(Authorization.Response authResponse)
	{
		this.avatarUrl = Authorization.getAvatarUrl(this.serverUrl, authResponse);
		this.pushNotificationId = Authorization.getPushNotificationID(authResponse);

		SiteMap siteMap = new SiteMap(this.serverUrl, authResponse.responseJson);
		this.lastMenuPageUrl = UrlRecognizer.getFinalURL(siteMap.getLeft(), this.serverUrl);
		this.lastContentPageUrl = UrlRecognizer.getFinalURL(siteMap.getMain(), this.serverUrl);
	}
}
