package com.talsatix.compat;

import android.os.Build;

/**
 * Platform features that depend on the Android version the app runs on.
 */
public final class ApiCompat {

    /** Honeycomb (API 11) or later. */
    public static final boolean isHoneycombOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    /** AsyncTask.executeOnExecutor and the shared thread pool exist (API 11). */
    public static final boolean executorAvailable = isHoneycombOrLater;

    private ApiCompat() {
    }
}
