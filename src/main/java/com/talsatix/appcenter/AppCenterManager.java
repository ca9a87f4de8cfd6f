/*
 * Starts App Center with analytics and crash reporting once the stored app id is present, and tags
 * reports with the current username.
 */
package com.talsatix.appcenter;

import android.app.Application;

import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

/**
 * App center manager
 *
 */
public final class AppCenterManager extends AbstractAppCenterManager {


    @Override
    public final void register(Application application) {
        LogManager.logger.debug("AppCrashCenterManager:register");
        if (isEnabled()) {
            String userId = KandyApplication.getInstance().getUsername();
            // A null username is replaced with a fixed placeholder, and the user id is set before
            // the SDK start call.
            AppCenter.setUserId(userId == null ? "UNKNOWN" : userId);
            AppCenter.start(application, getAppCenterAppId(), Analytics.class, Crashes.class);
            registered = true;
        } else {
            // With no stored id, register throws instead of skipping, so callers without an id
            // must check isEnabled first or catch this.
            throw new IllegalArgumentException("Invalid App Center application id. verify ConfigParams.APPCENTER_APP_ID parameter");
        }
    }

}
