package com.midavel.android.crypto;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 with a key derived from a password string (SHA-256 of its UTF-8 bytes).
 */
public final class CryptoUtils {
    private static final String KEY_ALGORITHM = "AES";
    private static final String CIPHER_TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public enum CipherMode {
        ENCRYPT,
        DECRYPT
    }

    private CryptoUtils() {
    }

    public static SecretKeySpec createSecretKeySpecAES256(String password) {
        try {
            final byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(Charset.forName("UTF-8")));
            return new SecretKeySpec(key, KEY_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime must provide SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A cipher initialised for the given direction; usable with crypt or a CipherInputStream.
     */
    public static Cipher createCipherAES256(CipherMode mode, SecretKeySpec key)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(mode == CipherMode.ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
        return cipher;
    }

    /**
     * Encrypts or decrypts the whole input in one step, as the cipher was initialised.
     */
    public static byte[] crypt(Cipher cipher, byte[] input) throws IllegalBlockSizeException, BadPaddingException {
        return cipher.doFinal(input);
    }
}
