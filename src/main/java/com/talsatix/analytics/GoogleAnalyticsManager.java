/*
 * Forwards screen views and events to a Google Analytics tracker, but only for report categories
 * that FeatureConfig allows. The static track methods look up the running instance through
 * KandyApplication and do nothing when it returns none. The constructor creates the default
 * tracker and applies the sample rate and dispatch interval. It then listens for preference
 * changes so that both settings are applied again. The started flag is shared by cancelAlarm,
 * resume and restartTracker. onScreenHidden schedules a daily repeating alarm and reports a
 * pending version upgrade once, and onScreenShown cancels that alarm.
 */
package com.talsatix.analytics;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.talsatix.BaseActivity;
import com.talsatix.KandyApplication;
import com.talsatix.comm.FringConnectionManager;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.tortanor.analytics.AnalyticsReceiver;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sends screen views and events to Google Analytics.
 */
public final class GoogleAnalyticsManager extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds one lazily created Tracker per TrackerType. It is only written inside the synchronized
     * getTracker.
     */
    @NonNull
    HashMap<TrackerType, Tracker> trackers = new HashMap<>();
    /**
     * Set to true at the end of the constructor. cancelAlarm acts only while it is true and then
     * clears it. resume returns early while it is true, and restartTracker sets it again.
     */
    private boolean started = false;
    /**
     * The APP_TRACKER instance. Every hit that sendScreenView and sendEvent send goes through it.
     */
    private Tracker defaultTracker;

    /**
     * The order matters: defaultTracker must be assigned before applySampleRate runs, because
     * applySampleRate does nothing while the tracker is null.
     */
    public GoogleAnalyticsManager() {
        defaultTracker = getTracker(TrackerType.APP_TRACKER);
        applySampleRate();
        // Once this is registered, changes to analytics_sampleRate or analytics_dispatchInterval
        // in the start preferences reach onSharedPreferenceChanged. The values applied are then
        // read from FeatureConfig, not from the preferences.
        KandyApplication.getInstance().getStartPreferences().registerOnSharedPreferenceChangeListener(this);
        applyDispatchInterval();
        KandyApplication.getInstance().getAppContext();
        started = true;
    }

    /**
     * If KandyApplication has no reporter yet, the event is dropped silently.
     */
    public static void trackEvent(@NonNull final ReportCategory reportCategory,
                                  @NonNull final CallEvent callEvent, String message, int sessionLenght) {
        final GoogleAnalyticsManager currentService = KandyApplication.getInstance().getAnalyticsReporter();
        if (currentService != null) {
            currentService.sendEventByType(reportCategory, callEvent, message, sessionLenght);
        }
    }

    public static void trackScreenView(final String url, @NonNull final ReportCategory category) {
        final GoogleAnalyticsManager currentService = KandyApplication.getInstance().getAnalyticsReporter();
        if (currentService != null) {
            currentService.sendScreenView(url, category);
        }
    }

    /**
     * The event's toString becomes the screen name, so the category filter in sendScreenView still
     * applies.
     */
    public static void trackScreenViewByType(@NonNull final CallEvent callEvent, @NonNull final ReportCategory category) {
        final GoogleAnalyticsManager currentService = KandyApplication.getInstance().getAnalyticsReporter();
        if (currentService != null) {
            currentService.sendScreenView(callEvent.toString(), category);
        }
    }

    /**
     * Creates the tracker on the first request for a type and returns the cached one after that.
     * Every type is built from the same configured key, so two types give two separate Tracker
     * objects for one key. Synchronization keeps concurrent first calls from creating two trackers
     * for the same type.
     */
    private synchronized Tracker getTracker(final TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {
            final GoogleAnalytics analytics = GoogleAnalytics.getInstance(KandyApplication.getInstance().getAppContext());
            if (trackerId != TrackerType.APP_TRACKER) {
                final TrackerType otherTracker = TrackerType.GLOBAL_TRACKER;
            }
            // every tracker type is created from the configured key
            final String key = FeatureConfig.getString("google_analytics_key");
            final Tracker tracker = analytics.newTracker(key);
            trackers.put(trackerId, tracker);

        }
        return trackers.get(trackerId);
    }

    /**
     * Reads the rate from FeatureConfig each time, so a preference change only takes effect if
     * FeatureConfig reflects it.
     */
    private void applySampleRate() {
        LogManager.logger.debug("GAnalyticsManager:setSampleRate");
        if (defaultTracker != null) {
            defaultTracker.setSampleRate(FeatureConfig.getFloat("analytics_sampleRate"));
        }
    }

    @Override
    public final synchronized void onScreenHidden() {
        super.onScreenHidden();
        LogManager.logger.info("GAnalyticsManager:initializeManager");
        final Context context = KandyApplication.getInstance().getAppContext();
        // This label is kept when the package lookup fails.
        String currentVersion = "Not detected";
        try {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogManager.logger.error("GAnalyticsManager:initializeManager Error obtining the version name. " + e.toString());
            e.printStackTrace();
        }
        final SharedPreferences preferences = KandyApplication.getInstance().getStartPreferences();
        String daysSinceRegistration = preferences.getString("days_since_registration", "10+");
        if (context != null) {
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME counts from boot. A first trigger of one day therefore fires at
            // once on a device that has been up longer than that. The alarm then repeats daily and
            // does not wake the device.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                    AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY,
                    AnalyticsReceiver.createUpdatePendingIntent());
        }
        // The flag is removed and committed synchronously before the event is sent, so each time
        // the flag is set produces one upgrade report.
        if (preferences.getBoolean("upgrade_key", false)) {
            // Edit preference to make it false because we don't need this any more.
            final SharedPreferences.Editor edit = preferences.edit();
            edit.remove("upgrade_key");
            edit.commit();
            if (FeatureConfig.isDebugMode()) {
                currentVersion = currentVersion.concat("-log");
            }
            sendEventByType(ReportCategory.EVENTS, CallEvent.VERSION_UPGRADE, currentVersion, 0);
        }
    }

    @Override
    public final synchronized void onScreenShown() {
        // The base class runs first. cancelAlarm only acts if the manager is still marked started.
        super.onScreenShown();
        cancelAlarm();
    }

    /**
     * A null category list reports everything, and an empty list reports nothing. Otherwise the
     * category's string form must be in the list. The hit is built and sent on a new thread, and
     * only when url is non-null and isWifiOnlyEnabled returns true.
     */
    public final synchronized void sendScreenView(final String url, @NonNull final ReportCategory reportCategory) {
        final ArrayList<String> stringList2 = FeatureConfig.getStringList("googleAnalytics_categoriesToReport");
        if (stringList2 == null || stringList2.contains(reportCategory.toString())) {
            LogManager.logger.info("GAnalyticsManager:trackPageView url=" + url);
            // A new thread is started for each screen view. The monitor is held only while the
            // thread starts, not while the hit is sent. Any exception is logged inside the thread.
            final Thread trackerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (url != null) {
                            if (FringConnectionManager.isWifiOnlyEnabled()) {
                                defaultTracker.setScreenName(url);
                                defaultTracker.send(new HitBuilders.AppViewBuilder().build());
                            }
                        }
                    } catch (Exception e) {
                        LogManager.logger.error("GAnalyticsManager:trackPageView " + e.toString());
                    }
                }
            });
            trackerThread.start();
        } else {
            LogManager.logger.debug("GAnalyticsManager:trackPageView not traking " + url);
        }
    }

    /**
     * Uses the CallEvent's toString as the event action.
     */
    public final synchronized void sendEventByType(@NonNull final ReportCategory reportCategory,
                                                  @NonNull final CallEvent eventCode,
                                                  final String message,
                                                  int sessionLenght) {
        sendEvent(reportCategory, eventCode.toString(), message,
                sessionLenght);
    }

    /**
     * Sends on the caller's thread, unlike sendScreenView, and uses the same category filter.
     * Example: if the list holds only the string form of another category, the call just logs "not
     * tracking". A null list lets it through.
     */
    public final synchronized void sendEvent(@NonNull final ReportCategory reportCategory,
                                             String action,
                                             final String message,
                                             int sessionLenght) {
        final ArrayList<String> stringList = FeatureConfig.getStringList("googleAnalytics_categoriesToReport");
        if (stringList == null || stringList.contains(reportCategory.toString())) {
            LogManager.logger.info("GAnalyticsManager:trackEvent " + reportCategory + "," + action + "," + message + "," + sessionLenght);
            try {
                if (FringConnectionManager.isWifiOnlyEnabled()) {
                    // Nothing is sent unless isWifiOnlyEnabled returns true. Failures while
                    // building or sending are logged, not rethrown.
                    defaultTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory(reportCategory.toString())
                                    .setAction(action)
                                    .setLabel(message)
                                    .setValue(sessionLenght)
                                    .build()
                    );
                }
            } catch (Exception e) {
                LogManager.logger.error("GAnalyticsManager:trackEvent " + e.toString());
            }
        } else {
            LogManager.logger.info("GAnalyticsManager:trackEvent not tracking " + reportCategory + "," + action + "," + message + "," + sessionLenght);
        }
    }

    private synchronized void setDispatchPeriod(int dispatchPeriod) {
        final GoogleAnalytics instance = GoogleAnalytics.getInstance(KandyApplication.getInstance().getAppContext());
        // The dispatch period is set on the GoogleAnalytics singleton, so it affects every tracker
        // in the process.
        instance.setLocalDispatchPeriod(dispatchPeriod);
    }

    private synchronized void applyDispatchInterval() {
        LogManager.logger.debug("GAnalyticsManager:setDefaultDispatchPeriod");
        setDispatchPeriod(FeatureConfig.getInt("analytics_dispatchInterval"));
    }

    private synchronized void cancelAlarm() {
        // Cancelling twice is a no-op until restartTracker marks the manager started again.
        if (!started) {
            return;
        }
        LogManager.logger.info("GAnalyticsManager:pause");
        final Context appContext = KandyApplication.getInstance().getAppContext();
        if (appContext != null) {
            final AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            // Cancels with a newly created PendingIntent from AnalyticsReceiver, the same factory
            // used when scheduling.
            alarmManager.cancel(AnalyticsReceiver.createUpdatePendingIntent());
        }
        started = false;
    }

    /**
     * Reschedules the daily alarm only while started is false. It does not set started itself, so
     * each call made in that state registers the alarm again.
     */
    public final synchronized void resume() {
        if (started) {
            return;
        }
        LogManager.logger.info("GAnalyticsManager:resume");
        final Context context = KandyApplication.getInstance().getAppContext();
        if (context != null) {
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                    AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY,
                    AnalyticsReceiver.createUpdatePendingIntent());
        }
    }

    /**
     * Does nothing when there is no app context. Otherwise it only sets started, which lets the
     * next cancelAlarm act and makes resume skip.
     */
    public final synchronized void restartTracker() {
        if (KandyApplication.getInstance().getAppContext() == null) {
            return;
        }
        try {
            started = true;
        } catch (Exception e) {
            LogManager.logger.error("GAnalyticsManager:restartTracker " + e.toString());
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("analytics_sampleRate".equalsIgnoreCase(key)) {
            applySampleRate();
        } else if ("analytics_dispatchInterval".equalsIgnoreCase(key)) {
            applyDispatchInterval();
        }
    }

    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     */
    public enum TrackerType {
        /**
         * The only type the constructor requests. The other values only create trackers if
         * getTracker is called with them.
         */
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

}
