package com.ixroto.kandy.util;

import android.database.Cursor;

import com.ixroto.kandy.api.error.KandyLog;

import java.lang.reflect.Array;

/**
 * Utility functions for dealing with Cursors.
 */
public final class CursorUtils {

    /**
     * Concatenates two arrays into a new array of the left array's component type.
     * Returns null if either array is null.
     */
    public static <T> T[] concatArrays(final T[] left, final T[] right) {
        // Either array being null yields null, not a copy of the other array.
        if (left == null || right == null) {
            return null;
        }

        int aLen = left.length;
        int bLen = right.length;

        // The result takes left's runtime component type, so every element of right must be
        // assignable to it or the second arraycopy throws ArrayStoreException. For example,
        // lengths 2 and 3 give a length-5 array, with right's elements starting at index 2.
        @SuppressWarnings("unchecked")
        T[] concatenated = (T[]) Array.newInstance(left.getClass().getComponentType(), aLen + bLen);

        System.arraycopy(left, 0, concatenated, 0, aLen);
        System.arraycopy(right, 0, concatenated, aLen, bLen);

        return concatenated;
    }

    /**
     * Retrieve string from cursor. Return null if no data exists.
     *
     * @param cursor {@link Cursor} from which data is retrieving. Must not be null.
     * @param columnName {@link String} name of column.
     * @return {@link String} data loaded from cursor or null if no data exists.
     */
    public static String readString(final Cursor cursor, final String columnName) {
        String result = null;
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException for an unknown column. That
            // case is logged, and null is returned just as for a SQL NULL value.
            result = cursor.getString(cursor.getColumnIndexOrThrow(columnName));
        } catch (IllegalArgumentException e) {
            KandyLog.logError("CursorUtils",  "getString:  " + e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Retrieve double value from cursor. Return 0 if no data exists.
     *
     * @param cursor {@link Cursor} from which data is retrieving. Must not be null.
     * @param columnName {@link String} name of column.
     * @return {@link Double} data loaded from cursor or 0 if no data exists.
     */
    public static double readDouble(final Cursor cursor, final String columnName) {
        double result = 0;
        try {
            // An unknown column gives 0, which callers cannot tell apart from a stored 0.
            result = cursor.getDouble(cursor.getColumnIndexOrThrow(columnName));
        } catch (IllegalArgumentException e) {
            KandyLog.logError("CursorUtils",  "getDouble:  " + e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Retrieve integer value from cursor. Return 0 if no data exists.
     *
     * @param cursor {@link Cursor} from which data is retrieving. Must not be null.
     * @param columnName {@link String} name of column.
     * @return {@link Integer} data loaded from cursor or 0 if no data exists.
     */
    public static int readInt(final Cursor cursor, final String columnName) {
        int result = 0;
        try {
            // An unknown column gives 0, the same as a stored 0.
            result = cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
        } catch (IllegalArgumentException e) {
            KandyLog.logError("CursorUtils",  "getInt:  " + e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Retrieve long value from cursor. Return 0 if no data exists.
     *
     * @param cursor {@link Cursor} from which data is retrieving. Must not be null.
     * @param columnName {@link String} name of column.
     * @return {@link Long} data loaded from cursor or 0 if no data exists.
     */
    public static long readLong(final Cursor cursor, final String columnName) {
        long result = 0;
        try {
            // An unknown column gives 0, the same as a stored 0.
            result = cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
        } catch (IllegalArgumentException e) {
            KandyLog.logError("CursorUtils", "getLong:  " + e.getLocalizedMessage());
        }

        return result;
    }
}
