/*
 * Connects this app to the shared KandyApplication singleton and answers its host callbacks.
 * onCreate registers the app as the settings manager and app context, starts Stetho, and reads the
 * first-state configuration. When Configuration.enabled is set, it also turns on StrictMode
 * logging. The other overrides are called back by the shared code to build the call manager and
 * event notifier, report the package identity, and choose which activity opens the home screen.
 */
package com.tortanor.app;

import android.app.Application;
import android.os.Build;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.facebook.stetho.Stetho;
import com.talsatix.AndroidApplication;
import com.talsatix.CallManager;
import com.talsatix.ChatHost;
import com.talsatix.Configuration;
import com.talsatix.KandyApplication;
import com.talsatix.ScreenType;
import com.talsatix.app.FringEventsAdapter;
import com.talsatix.config.ConfigSyncState;
import com.talsatix.config.FeatureConfig;
import com.talsatix.event.EventNotifier;
import com.talsatix.framework.ConfigStore;
import com.talsatix.log.LogManager;
import com.talsatix.ui.HistoryLogsActivity;
import com.tortanor.ui.BuddyListActivity;
import com.tortanor.ui.TutorialActivity;

public class TortanorApplication extends AndroidApplication implements ChatHost {
    @Override
    public void onCreate() {
        super.onCreate();

        // From here on, lookups of KandyApplication's settings manager return this instance,
        // including the one that supplies the package name.
        KandyApplication.getInstance().setSettingsManager(this);
        KandyApplication.getInstance().setAppContext(getApplicationContext());

        Stetho.initializeWithDefaults(this);

        LogManager.logger.info("TortanorApplication:onCreate: APPLICATION STARTED");

        ConfigStore.getManager(ConfigSyncState.FIRST_STATE).readConfigurationIfNeeded(true, false);

        if ("optuslooplive".equals("immmr15") || "optuslooplive".equals("magenta")) {
            try {
                AdjustConfig config = new AdjustConfig(this, FeatureConfig.getString("adjust_token"), AdjustConfig.ENVIRONMENT_PRODUCTION);
                config.setLogLevel(LogLevel.ASSERT);
                Adjust.onCreate(config);
                Class callback = Class.forName("com.talsatix.c.b");
                registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) callback.newInstance());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Violations are only logged (penaltyLog), so a build with Configuration.enabled reports
        // every detectable thread and VM problem without crashing. The SDK check keeps platforms
        // without StrictMode off this path.
        if (Configuration.enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }
        LogManager.logger.debug("TortanorApplication:onCreate");

    }

    @Override
    public final String getApplicationPackageName() {
        return getApplicationContext().getPackageName();
    }

    @Override
    @NonNull
    public final CallManager createCallManager() {
        return new CallManager();
    }

    @Override
    @NonNull
    public final EventNotifier createEventNotifier() {
        return new FringEventsAdapter();
    }

    @Override
    @Nullable
    public final Class getActivityClass(@NonNull int screen) {
        // Only the home screen is resolved; any other screen value returns null. For home, a user
        // who has not read the tutorial gets TutorialActivity while featureShow_tutorialPages is
        // on. Otherwise the single-history-log flag chooses HistoryLogsActivity over
        // BuddyListActivity. For example, read_tutorial true with that flag false gives
        // BuddyListActivity.
        if (screen == ScreenType.HOME) {
            // read_tutorial defaults to false, so a fresh install with no stored value counts as
            // not having read it.
            boolean isTutorialRead = KandyApplication.getInstance().getStartPreferences().getBoolean("read_tutorial", false);

            boolean isShowTutorialActivity = !isTutorialRead && FeatureConfig.getBoolean2("featureShow_tutorialPages");

            if (isShowTutorialActivity)
                return TutorialActivity.class;

            if (FeatureConfig.getBoolean2("featureEnable_single_history_log_for_calls_and_chats")) {
                return HistoryLogsActivity.class;
            }
            return BuddyListActivity.class;
        }
        return null;
    }

    @Override
    public final String getApplicationId() {
        return getPackageName();
    }

    @Override
    @NonNull
    public final String getMarketUrl() {
        return "market://details?id=com.talsatix";
    }
}
