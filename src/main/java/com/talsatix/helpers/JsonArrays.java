package com.talsatix.helpers;

import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Conversions of org.json arrays.
 */
public final class JsonArrays {

    private JsonArrays() {
    }

    /**
     * Each element as a string (numbers and booleans as their text).
     */
    @NonNull
    public static String[] toStringArray(@NonNull JSONArray array) throws JSONException {
        String[] result = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            result[i] = array.getString(i);
        }
        return result;
    }
}
