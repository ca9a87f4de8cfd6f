/*
 * Plugs the RC4 stream cipher into the shared FringCipher encrypt and decrypt flow.
 */
package com.talsatix.comm.crypto;

import android.support.annotation.NonNull;

import com.talsatix.util.CryptUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC4 cipher
 *
 */
public final class Rc4Cipher extends FringCipher {
    @Override
    protected final Cipher createCipher(byte[] key, int type) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {

        // RC4 takes only a key, so no parameter spec is passed. As a stream cipher, it produces
        // output the same length as its input, with no padding.
        SecretKeySpec secretKey = new SecretKeySpec(key, "RC4");
        Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(type, secretKey);
        return cipher;
    }

    @Override
    public final String getName() {
        // The enum constant's name, which FringCipher puts at the start of its failure reports.
        return CryptUtils.CipherType.RC4_128.name();
    }

    @NonNull
    @Override
    public final CryptUtils.CipherType getCipherType() {
        return CryptUtils.CipherType.RC4_128;
    }

}
