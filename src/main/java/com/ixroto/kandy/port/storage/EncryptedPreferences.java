/*
 * Sets up AES ciphers and a private SharedPreferences file for storing values in encrypted form.
 * The constructor derives a 256-bit key from the key string. It builds CBC encrypt and decrypt
 * ciphers sharing one fixed IV, plus an ECB cipher with the same key. The instance is marked ready
 * only once all of this has succeeded.
 */
package com.ixroto.kandy.port.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted SharedPreferences store.
 */
public final class EncryptedPreferences
{
    private final SharedPreferences prefs;
    private final Cipher encryptCipher;
    private final Cipher decryptCipher;
    /**
     * Encrypt-mode ECB cipher without an IV, so under a given key the same input always gives the
     * same output.
     */
    private final Cipher keyCipher;
    private final boolean ready;

    public EncryptedPreferences(final Context context, final String prefsRegistry, final String encryptKey) throws CryptoException
    {
        try
        {
            this.encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.keyCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // Fixed IV: the first cipher block of this string
            final String iv = "fldsjfodasjifudslfjdsaofshaufihadsf";
            // The IV is one cipher block long (16 bytes for AES) and is taken from the start of
            // the string's bytes, so the string must be at least that long or arraycopy throws.
            final byte[] ivBytes = new byte[this.encryptCipher.getBlockSize()];
            System.arraycopy(iv.getBytes(), 0, ivBytes, 0, this.encryptCipher.getBlockSize());
            final AlgorithmParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            // The secret key is the SHA-256 hash of the given key string
            final MessageDigest hash = MessageDigest.getInstance("SHA-256");
            hash.reset();
            // SHA-256 always yields 32 bytes, so a key string of any length becomes a 256-bit AES
            // key.
            final byte[] secretKeyBytes = hash.digest(encryptKey.getBytes("UTF-8"));
            final Key secretKey = new SecretKeySpec(secretKeyBytes, "AES/CBC/PKCS5Padding");
            // init the encrypt/decrypt ciphers
            this.encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            this.decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            this.keyCipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // init the prefs store
            this.prefs = context.getSharedPreferences(prefsRegistry, Context.MODE_PRIVATE);
            this.ready = true;
        }
        catch (final GeneralSecurityException e)
        {
            // Checked crypto and encoding failures are rethrown as the unchecked CryptoException,
            // so callers need no throws clause but construction still aborts.
            throw new CryptoException(e);
        }
        catch (final UnsupportedEncodingException e)
        {
            throw new CryptoException(e);
        }
    }

    /**
     * Wraps the GeneralSecurityException/UnsupportedEncodingException thrown
     * while setting up the ciphers of this class.
     *
     */
    public static final class CryptoException extends RuntimeException
    {
        public CryptoException(final Throwable e)
        {
            super(e);
        }
    }
}
