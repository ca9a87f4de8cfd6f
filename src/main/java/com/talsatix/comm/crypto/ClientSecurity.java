/*
 * Keeps one process-wide instance that encrypts outgoing bytes with the key and cipher type set in
 * initialize. It also offers static helpers that frame a payload with zero padding and a checksum,
 * and that hex-encode a SHA-1 digest. encrypt gets a cipher from CryptUtils on each call. For
 * DES3_128 it bumps the public counter and passes counter and timestamp to a CounterCipher. Any
 * other type goes through plain FringCipher.encrypt.
 */
package com.talsatix.comm.crypto;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.log.LogManager;
import com.talsatix.util.CryptUtils;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public final class ClientSecurity {
    @NonNull
    private byte[] sessionKey = new byte[16];
    @NonNull
    private byte[] iv = new byte[16];
    @NonNull
    private byte[] buffer = new byte[1024];
    @NonNull
    private byte[] salt = new byte[16];
    @NonNull
    private byte[] nonce = new byte[16];
    /**
     * Created lazily by getInstance.
     */
    @Nullable
    private static ClientSecurity instance;
    private byte[] key;
    private CryptUtils.CipherType cipherType;
    /**
     * Increased once per DES3_128 encrypt, before use, so the first value handed to the cipher is
     * 1.
     */
    public int counter;
    /**
     * Public and not assigned in this class; it stays 0 unless set from outside.
     */
    public int timestamp;

    /**
     * Synchronized so that only one instance is made, and initialize runs before it is first
     * returned.
     */
    public static synchronized ClientSecurity getInstance() {
        if (instance == null) {
            instance = new ClientSecurity();
            instance.initialize();
        }
        return instance;
    }

    @Nullable
    public final byte[] encrypt(@NonNull final byte[] data) {
        FringCipher fringCypher = CryptUtils.createCipher(cipherType);
        byte[] data1;
        if (fringCypher.getCipherType() == CryptUtils.CipherType.DES3_128) {
            counter++;
            // The cast relies on CryptUtils returning a CounterCipher for DES3_128.
            CounterCipher des3Cipher = (CounterCipher) fringCypher;
            des3Cipher.counter = counter;
            des3Cipher.timestamp = timestamp;
            data1 = des3Cipher.encryptWithCounter(data, key);
        } else {
            data1 = fringCypher.encrypt(data, key);
        }
        return data1;
    }

    /**
     * Writes the low byte first into indices 0 to 3. For example, 0x01020304 becomes {04, 03, 02,
     * 01}.
     */
    private static void putIntLittleEndian(final byte[] outBuffer, final int value) {
        outBuffer[3] = (byte) ((value >> 24) & 0xFF);
        outBuffer[2] = (byte) ((value >> 16) & 0xFF);
        outBuffer[1] = (byte) ((value >> 8) & 0xFF);
        outBuffer[0] = (byte) (value & 0xFF);
    }

    public final void initialize() {
        byte[] asd = "gOjvW5k1mg0s ".getBytes();
        asd[12] = 0;
        key = asd;

        // DES3_128 sends every encrypt call down the counter path.
        cipherType = CryptUtils.CipherType.DES3_128;
    }

    /**
     * Pads the data with zero bytes to a multiple of 8 and appends the padding length
     * and a checksum, both as little-endian ints.
     */
    public static byte[] preparePayload(@NonNull final byte[] encodedData) {
        try {
            // Padding is 8 - length % 8, so it is always 1 to 8 bytes. An aligned input still gets
            // a full 8; for example, 13 bytes get 3 and become 16.
            byte[] padding = new byte[8 - encodedData.length % 8];
            for (int i = 0; i < padding.length; ++i) {
                padding[i] = 0;
            }

            byte[] paddedData = new byte[encodedData.length + padding.length];

            System.arraycopy(encodedData, 0, paddedData, 0, encodedData.length);

            System.arraycopy(padding, 0, paddedData, encodedData.length, padding.length);

            int checkSum = 0;
            // Sums the bytes as unsigned 16-bit little-endian words. Even indices add 0 to 255,
            // and odd indices add the byte shifted left 8, corrected to 0 to 65280. For example,
            // {0x01, 0xFF} gives 1 + 0xFF00 = 65281.
            for (int i = 0; i < paddedData.length; i++) {
                if (i % 2 == 1) {
                    int n = paddedData[i] << 8;
                    if (n < 0) {
                        n += 0x10000;
                    }
                    checkSum += n;
                } else {
                    int n = paddedData[i];
                    if (n < 0) {
                        n += 0x0100;
                    }
                    checkSum += n;
                }
            }


            byte[] paddingLen = new byte[4];
            putIntLittleEndian(paddingLen, padding.length);

            byte[] checkSumArr = new byte[4];
            putIntLittleEndian(checkSumArr, checkSum);

            // The trailer is the padding length, then the checksum, so the output is the padded
            // length plus 8. For example, a 13-byte input gives 24 bytes.
            byte[] resultArray = new byte[paddedData.length + 4 + 4];
            System.arraycopy(paddedData, 0, resultArray, 0, paddedData.length);
            System.arraycopy(paddingLen, 0, resultArray, paddedData.length, paddingLen.length);
            System.arraycopy(checkSumArr, 0, resultArray, paddedData.length + paddingLen.length, checkSumArr.length);
            return resultArray;
        } catch (Exception ex) {
            LogManager.logger.error("ClientSecurity:preEncodingPreparation: ex: " + ex + ", " + ex.toString());
            ex.printStackTrace();
        }
        return null;
    }

    @NonNull
    public static String sha1Hex(final String toHexify) {
        // Hashes the string's UTF-8 bytes and returns 40 lowercase hex characters.
        return new String(Hex.encodeHex(DigestUtils.sha(toHexify)));
    }
}
