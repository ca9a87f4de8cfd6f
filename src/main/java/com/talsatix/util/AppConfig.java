package com.talsatix.util;

import android.os.Build;

/**
 * Build-time switches of the app.
 */
public final class AppConfig {

    /**
     * From Honeycomb on, AsyncTask.execute() runs tasks one at a time on a shared serial executor;
     * tasks that must run beside others go to the thread pool instead.
     */
    public static final boolean useThreadPoolExecutor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    private AppConfig() {
    }
}
