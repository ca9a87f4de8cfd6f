/*
 * Encrypts payloads with two-key Triple DES in CBC mode without padding, so the data length must
 * be a multiple of 8. encryptWithCounter builds its IV from the public counter and timestamp
 * fields, so the caller sets both before each call. createCipher(key, type) instead uses an IV of
 * eight zero bytes. Both go through the private createCipher, which widens the key. Failures are
 * logged and give null.
 */
package com.talsatix.comm.crypto;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.log.LogManager;
import com.talsatix.util.CryptUtils;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES (two-key, 128 bit) in CBC mode without padding: the payload is padded to whole
 * blocks beforehand (ClientSecurity.preparePayload). For encryptWithCounter the IV is the message
 * counter and the timestamp, each as a little-endian int, so no two messages share an IV.
 */
public final class CounterCipher extends FringCipher {

    private static final String TRANSFORMATION = "DESede/CBC/NoPadding";

    public int counter;
    public int timestamp;

    @Override
    protected final Cipher createCipher(byte[] key, int type) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        // This path uses a fresh all-zero 8-byte IV.
        return createCipher(key, type, new byte[8]);
    }

    @Nullable
    public final byte[] encryptWithCounter(@NonNull byte[] data, @Nullable byte[] key) {
        if (key == null) {
            LogManager.logger.error("CounterCipher:encryptWithCounter no key");
            return null;
        }
        byte[] iv = new byte[8];
        // Counter 0x01020304 fills bytes 0 to 3 with 04 03 02 01, and the timestamp fills bytes 4
        // to 7 the same way.
        putIntLittleEndian(iv, 0, counter);
        putIntLittleEndian(iv, 4, timestamp);
        try {
            // Data whose length is not a multiple of 8 makes doFinal throw, which ends in the
            // catch and a null result.
            return createCipher(key, Cipher.ENCRYPT_MODE, iv).doFinal(data);
        } catch (GeneralSecurityException e) {
            LogManager.logger.error("CounterCipher:encryptWithCounter - encryption failed " + e);
            return null;
        }
    }

    @Override
    public final String getName() {
        return CryptUtils.CipherType.DES3_128.name();
    }

    @Override
    @NonNull
    public final CryptUtils.CipherType getCipherType() {
        return CryptUtils.CipherType.DES3_128;
    }

    private static Cipher createCipher(byte[] key, int type, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        // A 16-byte key K1|K2 is used as the 24-byte key K1|K2|K1.
        byte[] desKey = new byte[24];
        // A 24-byte key is copied whole. For a 16-byte key, its first 8 bytes are copied again to
        // the end.
        System.arraycopy(key, 0, desKey, 0, Math.min(key.length, 24));
        if (key.length == 16) {
            System.arraycopy(key, 0, desKey, 16, 8);
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(type, new SecretKeySpec(desKey, "DESede"), new IvParameterSpec(iv));
        return cipher;
    }

    private static void putIntLittleEndian(byte[] out, int offset, int value) {
        // The least significant byte goes first.
        out[offset] = (byte) (value & 0xFF);
        out[offset + 1] = (byte) ((value >> 8) & 0xFF);
        out[offset + 2] = (byte) ((value >> 16) & 0xFF);
        out[offset + 3] = (byte) ((value >> 24) & 0xFF);
    }
}
