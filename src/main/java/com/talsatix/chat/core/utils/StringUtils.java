package com.talsatix.chat.core.utils;

/**
 * String checks shared by the chat, contacts and call code.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return true for null or a string of length 0
     */
    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    /**
     * @return true for null, an empty string or one holding only white space
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }
}
