/*
 * Lazily created singleton over the app's default SharedPreferences that reads and writes plain
 * string values. The constructor also builds an EncryptedPreferences, so the first getInstance
 * needs Kandy.getContext() set and throws CryptoException if cipher setup fails.
 */
package com.ixroto.kandy.port.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixroto.kandy.api.Kandy;

public final class PreferenceStore
{
    private static PreferenceStore instance;
    private final SharedPreferences prefs;
    private EncryptedPreferences encryptor;

    private PreferenceStore()
    {
        Context context = Kandy.getContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        encryptor = new EncryptedPreferences(context, "kandy_sdk_prefs", "ENCRYPTION_KEY_PLACEHOLDER");
    }

    public static synchronized PreferenceStore getInstance()
    {
        if (instance == null)
        {
            instance = new PreferenceStore();
        }
        return instance;
    }

    public final String getString(String key, String defValue)
    {
        return prefs.getString(key, defValue);
    }
    
    public final Boolean putString(String key, String value)
    {
        // commit writes synchronously and returns whether the write succeeded.
        return prefs.edit().putString(key, value).commit();
    }
}
