/*
 * Supplies AES in CBC mode with PKCS#5 padding to the shared FringCipher flow, which calls
 * createCipher once per mode and then reuses the resulting ciphers.
 */
package com.talsatix.comm.crypto;

import android.support.annotation.NonNull;

import com.talsatix.util.CryptUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES cipher
 *
 */
public final class AesCipher extends FringCipher {
    /**
     * One static IV, shared by every AES cipher this class creates, in both modes.
     */
    private static final IvParameterSpec ivSpec = new IvParameterSpec(new byte[]{-71, 4, -35, -46, 53, -94, 45, 94, -110, -15, 123, -121, 15, 73, 15, 31});

    @Override
    protected final Cipher createCipher(byte[] key, int type) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {

        // The key must be 16, 24 or 32 bytes; otherwise init throws InvalidKeyException, which
        // FringCipher.initCiphers catches and reports.
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(type, secretKey, ivSpec);
        return cipher;
    }

    @Override
    public final String getName() {
        // Matches the enum constant's name and appears in FringCipher's failure reports.
        return CryptUtils.CipherType.AES_128.name();
    }

    @Override
    @NonNull
    public final CryptUtils.CipherType getCipherType() {
        return CryptUtils.CipherType.AES_128;
    }
}
