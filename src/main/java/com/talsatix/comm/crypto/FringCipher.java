/*
 * Base class for the app's symmetric ciphers. Subclasses supply createCipher, getName and
 * getCipherType. encrypt and decrypt build both Cipher objects from the key on first use and reuse
 * them afterwards, so once they exist, the key passed to later calls has no effect. Failures are
 * logged, sent to the analytics reporter with the cipher name, device model and OS release, and
 * returned as null rather than thrown.
 */
package com.talsatix.comm.crypto;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.log.LogManager;
import com.talsatix.util.CryptUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class FringCipher {
    /**
     * Null until initCiphers creates them; package-private, so same-package classes can reach
     * them.
     */
    @Nullable
    Cipher cipherEncrypt = null;
    @Nullable
    Cipher cipherDecrypt = null;

    /**
     * Creates both modes together. If decrypt creation fails after encrypt succeeds, cipherEncrypt
     * stays set while cipherDecrypt stays null, so later decrypt calls retry initialization.
     */
    protected final synchronized void initCiphers(byte[] key) {
        String errorDescription = null;
        try {
            cipherEncrypt = createCipher(key, Cipher.ENCRYPT_MODE);
            cipherDecrypt = createCipher(key, Cipher.DECRYPT_MODE);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            LogManager.logger.error("FringCypher:init - encryption failed " + e.toString());
            errorDescription = e.toString();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            LogManager.logger.error("FringCypher:init - encryption failed " + e.toString());
            errorDescription = e.toString();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            LogManager.logger.error("FringCypher:init - encryption failed " + e.toString());
            errorDescription = e.toString();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            LogManager.logger.error("FringCypher:init - encryption failed " + e.toString());
            errorDescription = e.toString();
        }

        // Set only when an exception was caught. The report text looks like "AES_128 <model>
        // <release> [<exception>]", and it is skipped when no reporter exists.
        if (errorDescription != null) {
            GoogleAnalyticsManager analyticsManager = KandyApplication.getInstance().getAnalyticsReporter();
            if (analyticsManager != null) {
                analyticsManager.sendEventByType(ReportCategory.ERRORS,
                        CallEvent.ENCRYPTION_FAILED,
                        this.getName()
                                + " "
                                + Build.MODEL
                                + " "
                                + Build.VERSION.RELEASE
                                + " ["
                                + errorDescription
                                + "]",0);
            }
        }
    }

    @Nullable
    public byte[] encrypt(byte[] data, byte[] key) {
        // The first call initializes. A second null check means creation failed, and null is
        // returned without an exception.
        if (cipherEncrypt == null) {
            initCiphers(key);
            if (cipherEncrypt == null) {
                return null;
            }
        }

        byte[] result = null;
        String errorDescription = null;

        try {
            // doFinal leaves the Cipher in its initialized state, so the cached object can serve
            // the next call.
            result = cipherEncrypt.doFinal(data);
        } catch (BadPaddingException e) {
            e.printStackTrace();
            LogManager.logger.error("FringCypher:encrypt - encryption failed " + e.toString());
            errorDescription = e.toString();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            LogManager.logger.error("FringCypher:encrypt - encryption failed " + e.toString());
            errorDescription = e.toString();
        }

        // On failure, result is still null, and that is what the caller receives.
        if (errorDescription != null) {
            GoogleAnalyticsManager analyticsManager = KandyApplication.getInstance().getAnalyticsReporter();
            if (analyticsManager != null) {
                analyticsManager.sendEventByType(ReportCategory.ERRORS,
                        CallEvent.ENCRYPTION_FAILED,
                        this.getName()
                                + " "
                                + Build.MODEL
                                + " "
                                + Build.VERSION.RELEASE
                                + " ["
                                + errorDescription
                                + "]", 0);
            }
        }

        return result;
    }

    @Nullable
    public byte[] decrypt(@NonNull byte[] data, byte[] key) {
        if (cipherDecrypt == null) {
            initCiphers(key);
            if (cipherDecrypt == null) {
                return null;
            }
        }
        byte[] result = null;
        String errorDescription = null;

        try {
            // Errors here also record the input length. For example, a 17-byte input to a block
            // cipher would typically give an IllegalBlockSizeException report ending in "17".
            result = cipherDecrypt.doFinal(data);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            LogManager.logger.error("FringCypher:decrypt - decryption failed " + e.toString() + " " + data.length);
            errorDescription = e.toString() + " " + data.length;
        } catch (BadPaddingException e) {
            e.printStackTrace();
            LogManager.logger.error("FringCypher:decrypt - decryption failed " + e.toString() + " " + data.length);
            errorDescription = e.toString() + " " + data.length;
        }

        if (errorDescription != null) {
            GoogleAnalyticsManager analyticsManager = KandyApplication.getInstance().getAnalyticsReporter();
            if (analyticsManager != null) {
                analyticsManager.sendEventByType(ReportCategory.ERRORS,
                        CallEvent.DECRYPTION_FAILED,
                        this.getName()
                                + " "
                                + Build.MODEL
                                + " "
                                + Build.VERSION.RELEASE
                                + " ["
                                + errorDescription
                                + "]", 0);
            }
        }

        return result;
    }

    /**
     * Used as the first word of every failure report.
     */
    public abstract String getName();

    @NonNull
    public abstract CryptUtils.CipherType getCipherType();

    /**
     * A null return leaves the matching cached cipher null, so encrypt or decrypt returns null.
     */
    @Nullable
    protected abstract Cipher createCipher(byte[] key, int type) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException;
}
