/*
 * Holds the application Context in a static field and derives a per-install client correlator from
 * it. getUniqueID reads a UUID from SharedPreferences and caches it in uniqueID, creating and
 * storing a new one if none exists. getClientCorrelator appends the user name and strips
 * non-alphanumerics. setApplicationContext must run before the first getUniqueID call, because
 * that call reads preferences through the stored context.
 */
package com.ixroto.mobile.impl.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixroto.mobile.api.utilities.exception.MobileException;

import java.util.UUID;

/**
 * Class contain useful global data
 */
public class Globals {

    private static final String PREF_CLIENT_CORRELATOR = "PREF_CLIENT_CORRELATOR";
    public static Context applicationContext;
    public static String uniqueID = null;

    /**
     * @return the applicationContext
     */
    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Gets the clientCorrelator
     *
     * @param userName
     *            user name
     * @return Scrubbed value
     * @throws com.ixroto.mobile.api.utilities.exception.MobileException
     */
    public static synchronized String getClientCorrelator(String userName) throws MobileException {

        String result = getUniqueID() +
                userName;
        // Removes every character outside A-Z, a-z and 0-9, including the UUID's hyphens. For
        // example, id "ab-12" with user "j.d" gives "ab12jd".
        return result.replaceAll("[^A-Za-z0-9]", "");
    }

    /**
     * Synchronized on the class, so two first calls running at once cannot each generate and store
     * a different UUID.
     */
    public static synchronized String getUniqueID() {
        if (uniqueID == null) {
            final SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(PREF_CLIENT_CORRELATOR,
                    Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_CLIENT_CORRELATOR, null);
            if (uniqueID == null) {
                // On the first run on this install, a new random UUID is stored so that later
                // launches reuse the same id. apply() writes it in the background while the field
                // already holds it.
                uniqueID = UUID.randomUUID().toString();
                final SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_CLIENT_CORRELATOR, uniqueID);
                editor.apply();
            }
        }

        return uniqueID;
    }

    /**
     * @param applicationContext
     *            the applicationContext to set
     */
    public static void setApplicationContext(Context applicationContext) {
        Globals.applicationContext = applicationContext;
    }

}
