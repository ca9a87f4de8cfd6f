/*
 * Converts a byte array into a lowercase hexadecimal string, two characters per byte.
 */
package com.talsatix.util;

import android.support.annotation.NonNull;

/**
 * Provides methods to work with HEX.
 */
public final class HexUtils {

    final static byte[] HEX_CHARS = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b',
            'c', 'd', 'e', 'f'};

    @NonNull
    public static String bytesToHex(@NonNull byte[] raw) {
        byte[] hex = new byte[2 * raw.length];
        int index = 0;

        for (byte b : raw) {
            // Masking keeps v in 0..255, so negative bytes never give a negative index; for
            // example, -1 becomes 255 and gives "ff".
            int v = b & 0xFF;
            hex[index++] = HEX_CHARS[v >>> 4];
            hex[index++] = HEX_CHARS[v & 0xF];
        }

        return new String(hex);
    }
}
