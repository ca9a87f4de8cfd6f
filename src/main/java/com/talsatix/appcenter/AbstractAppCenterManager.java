/*
 * Holds the shared enablement check for crash-reporting managers. The App Center app id is read
 * from the application's start preferences, and a manager counts as enabled only when that id is
 * non-empty. Subclasses set the registered flag themselves.
 */
package com.talsatix.appcenter;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;

/**
 * App center manager
 *
 */
public abstract class AbstractAppCenterManager implements CrashCenterManager {
    protected boolean registered = false;


    @Nullable
    protected static String getAppCenterAppId() {
        String firebaseAppIdExtra = KandyApplication.getInstance().getStartPreferences().getString("appcenter_app_id", null);
        LogManager.logger.debug("AppCrashCenterManager:getAppCenterAppId: Id: " + firebaseAppIdExtra);
        return firebaseAppIdExtra;
    }


    @Override
    public final boolean isEnabled() {
        // An absent preference gives null here, which also counts as disabled.
        boolean enabled = !TextUtils.isEmpty(getAppCenterAppId());
        LogManager.logger.debug("AppCenterManagerAbstract:isEnabled: "+enabled);
        return enabled;
    }


}
