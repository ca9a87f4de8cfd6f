/*
 * Application subclass that installs MultiDex, publishes itself as a static instance and forwards
 * low-memory events to KandyApplication after logging them.
 */
package com.talsatix;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.talsatix.log.LogManager;

public class AndroidApplication extends Application {
    public static AndroidApplication instance;


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LogManager.logger.warn("AndroidApplication:onLowMemory");
        KandyApplication.getInstance().handleLowMemory();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The static instance stays null until onCreate has run.
        instance = this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so the extra dex files load before onCreate.
        MultiDex.install(this);
    }
}
