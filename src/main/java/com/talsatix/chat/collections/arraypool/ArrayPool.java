/*
 * Hands out shared zero-length arrays per element type and rounds array sizes up to fixed byte
 * buckets. obtainArray keeps one empty array per type in a 73-slot table, and when two types land
 * in one slot each lookup of the other replaces the entry.
 */
package com.talsatix.chat.collections.arraypool;

import android.support.annotation.NonNull;

import java.lang.reflect.Array;

public final class ArrayPool {

    private static final int MIN_ARRAY_BUCKET = 4;
    @NonNull
    private static Object[] EMPTY_ARRAY = new Object[0];
    @NonNull
    private static Object[] pool = new Object[73];

    public static int roundUpForChars(int arraySizeInElements) {
        return roundToBucket(arraySizeInElements * 2) / 2;
    }

    public static int roundUpForInts(int arraySizeInElements) {
        return roundToBucket(arraySizeInElements * 4) / 4;
    }

    @NonNull
    public static <T> T[] obtainArray(Class<T> elementType) {
        if (elementType == Object.class) {
            return (T[]) EMPTY_ARRAY;
        }

        // Masking the sign bit after the division keeps the slot in 0..72.
        int poolHandle = (System.identityHashCode(elementType) / 8 & Integer.MAX_VALUE) % 73;
        Object array = pool[poolHandle];
        if (array == null || array.getClass().getComponentType() != elementType) {
            array = Array.newInstance(elementType, 0);
            pool[poolHandle] = array;
        }
        return (T[]) array;
    }

    /**
     * Returns the smallest (1 << i) - 12 for i from 4 to 31 that holds the bytes, else the input;
     * e.g. 20 bytes stays 20 and 24 becomes 52, so roundUpForInts(6) gives 13.
     */
    private static int roundToBucket(int exactArrayBytes) {
        for (int i = MIN_ARRAY_BUCKET; i < 32; i++) {
            int roundedBucket = (1 << i) - 12;
            if (exactArrayBytes <= roundedBucket) {
                return roundedBucket;
            }
        }
        return exactArrayBytes;
    }
}
