package com.talsatix.util;

import android.support.annotation.NonNull;

import com.talsatix.comm.crypto.AesCipher;
import com.talsatix.comm.crypto.CounterCipher;
import com.talsatix.comm.crypto.FringCipher;
import com.talsatix.comm.crypto.Rc4Cipher;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * The ciphers of the client security layer and the digests used to anonymise ids.
 */
public final class CryptUtils {

    /** The cipher kinds; each maps to one FringCipher. */
    public enum CipherType {
        AES_128,
        RC4_128,
        DES3_128
    }

    private CryptUtils() {
    }

    /** A new, not yet initialised cipher of the type. */
    @NonNull
    public static FringCipher createCipher(@NonNull CipherType type) {
        switch (type) {
            case AES_128:
                return new AesCipher();
            case RC4_128:
                return new Rc4Cipher();
            case DES3_128:
            default:
                return new CounterCipher();
        }
    }

    /** Lower-case hex of the SHA-256 of the text's UTF-8 bytes. */
    @NonNull
    public static String sha256Hex(@NonNull String text) {
        return new String(Hex.encodeHex(DigestUtils.sha256(text)));
    }
}
