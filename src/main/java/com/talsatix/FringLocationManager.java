/*
 * Acquires the device location on a dedicated Looper thread, keeps the best fix seen, and reports
 * it to the SDK location service with a presence status and a resolved country. It can also set
 * the Wi-Fi-only preference flag under some conditions. init loads feature flags and, when any
 * foreground feature is on, registers a callback that refreshes location on resume and applies the
 * Wi-Fi-only preference once. sendLocationUpdate starts a thread that runs updateLocation, which
 * reuses a cached or last-known fix when it is recent and accurate enough; otherwise it listens
 * for fixes until one qualifies or a timer expires, and then the listener or the timer calls
 * sendLocation, which quits that thread's Looper. locationStatus, bestLocation and the ignore flag
 * are shared by the update thread, the timer thread and callbacks, and after onScreenShown nothing
 * is reported until init runs again.
 */
package com.talsatix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixroto.kandy.api.services.events.OperationCallback;
import com.ixroto.kandy.api.services.location.PresenceStatus;
import com.talsatix.comm.country.Country;
import com.talsatix.comm.country.CountryCodeResolver;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.talsatix.util.PermissionUtils;
import com.tortanor.ui.MainSettingsActivity;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This Manager is used to handle location updates on Application level.
 */

public class FringLocationManager extends BaseActivity {
    /**
     * Set true by stopLocationListener and false just before listening starts; the listener and
     * the timer task check it first, so once updates are stopped neither acts on a late callback.
     */
    private boolean ignoreLocationUpdates;
    private final static String WIFI_ONLY_POLICY_KEY = "featureEnable_wifiOnly";

    /**
     * Wall-clock millis of the last report the server call accepted, set by the success callback;
     * isUpdateNeeded measures the refresh interval from it, and while it is 0 any positive
     * interval counts as elapsed.
     */
    private long lastReportTime;
    /**
     * Cleared before each send and set only when a report with status ACTIVE succeeds, so after a
     * BLOCKED or UNKNOWN report isUpdateNeeded answers yes on the next check regardless of time.
     */
    private boolean locationReported;

    /**
     * Moves to UPDATING when updateLocation starts and to ACTIVE, BLOCKED or UNKNOWN when the run
     * settles; while UPDATING, isUpdateNeeded and updateLocation refuse to start another
     * acquisition.
     */
    @NonNull
    private PresenceStatus locationStatus =
            PresenceStatus.UNKNOWN;

    /**
     * Timeout for the listener wait; replaced on each acquisition and cancelled by cancelTimer
     * once a valid fix arrives or on teardown.
     */
    @Nullable
    private Timer locationTimer;

    /**
     * Looper of the thread currently waiting for fixes; volatile because the update thread writes
     * it while the timer thread, the listener and teardown read and quit it.
     */
    @Nullable
    private volatile Looper updateLooper;

    /**
     * Copied from config in updateLocation so the listener, which runs later, judges fixes against
     * the same threshold that run used.
     */
    private int accuracyThresholdMeters;

    @Nullable
    private LocationManager locationManager;

    /**
     * Best fix so far: reused by updateLocation while still valid, replaced by better fixes
     * through filterLocation, and copied into the report by sendLocation.
     */
    @Nullable
    private Location bestLocation;

    // Marker that indicate that wifi only fall back was invoked
    private boolean wifiOnlyFallback = false;
    /**
     * Short country name from the last successful resolution in sendLocation; cleared with the
     * location and read by getCountryName.
     */
    @Nullable
    private String countryCode;
    /**
     * Refresh interval in millis, set in updateLocation; it is also the maximum age a fix may have
     * to count as valid.
     */
    private long refreshIntervalMillis;
    /**
     * Assigned only in init, after the send-location feature check; disable3gDelayed uses it.
     */
    private AlarmManager alarmManager;

    /**
     * Pending broadcast of the last scheduled alarm, kept so a new schedule can cancel the
     * previous one.
     */
    private PendingIntent disable3gIntent;
    /**
     * Read from config in init and cleared by the first foreground callback, so the Wi-Fi-only
     * preference is applied on launch at most once.
     */
    private boolean disable3gOnLaunch;

    /**
     * True when the configured refresh interval in minutes is above zero; it gates both the
     * foreground refresh and the time check in isUpdateNeeded.
     */
    private boolean refreshIntervalEnabled;
    /**
     * Read in init; apart from the getter below, it only counts toward whether the foreground
     * callback is registered.
     */
    private boolean disable3gPeriodically;

    public boolean isDisable3gPeriodically() {
        return disable3gPeriodically;
    }

    /**
     * Must run before any report goes out, since sendLocation and the listener start do nothing
     * without the LocationManager set here. The manager is fetched before the feature check, so
     * provider and last-known queries work even with sending disabled.
     */
    public void init(@NonNull Context appContext) {
        LogManager.logger.debug("FringLocationManager:init ");
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        appContext.getContentResolver();

        // With sending disabled, no alarm manager or foreground callback is set up, and the three
        // feature flags keep their default of false.
        if (!FeatureConfig.getBoolean2("featureEnable_sendLocationtoServer"))
            return;

        alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

        // Load settings

        disable3gOnLaunch = FeatureConfig.getBoolean2("featureEnable_disable_3G_on_launch");
        LogManager.logger.debug("FringLocationManager:init FEATURE_ENABLE_DISABLE_3G_ON_LAUNCH=" + " " + disable3gOnLaunch);

        disable3gPeriodically = FeatureConfig.getBoolean2("featureEnable_disable_3G_periodically");
        LogManager.logger.debug("FringLocationManager:init FEATURE_ENABLE_DISABLE_3G_PERIODICALLY=" + " " + disable3gPeriodically);

        // Example: a config of 15 enables refresh; 0 or a negative value disables it.
        refreshIntervalEnabled = FeatureConfig.getInt("location_refresh_interval_minutes")>0;
        LogManager.logger.debug("FringLocationManager:init has LOCATION_REFRESH_INTERVAL_MINUTES=" + " " + refreshIntervalEnabled);

        // Track foreground state if any of the feature is enabled

        boolean trackState = disable3gOnLaunch || disable3gPeriodically || refreshIntervalEnabled;

        // Without any of the three features no foreground callback is registered here, so resumes
        // trigger neither a refresh nor the launch Wi-Fi-only step.
        if (trackState){
            // Update acquires location if needed on resume
            KandyApplication.getInstance().getPushHandler().setCallback(foregroundListener);
        }

        LogManager.logger.debug("FringLocationManager:init isLocationProviderEnabled=" + isLocationProviderEnabled());
    }

    /**
     * The network provider is preferred over GPS when both are enabled; the result is null when
     * neither is on, or before init, and callers then skip listening.
     */
    @Nullable
    private String getActiveProvider(){
        if (locationManager==null)
            return null;

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            return LocationManager.NETWORK_PROVIDER;

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return LocationManager.GPS_PROVIDER;

        return null;
    }

    /**
     * Registered with the push handler by init and unset in onScreenShown; it relies on
     * refreshIntervalEnabled and disable3gOnLaunch as loaded by init.
     */
    @NonNull
    private ForegroundListener.ForegroundCallback foregroundListener =
            new ForegroundListener.ForegroundCallback(){

        // isUpdateNeeded is checked first, so a resume during an acquisition, or within the
        // interval after an ACTIVE report, starts no new thread.
        @Override
        public void onForeground(){
            LogManager.logger.debug("FringLocationManager" + ":onBroughtToForeground() ");

            // Observe refresh interval and acquire location when resumes
            if (refreshIntervalEnabled && isUpdateNeeded())
                sendLocationUpdate();


            // Enable wifi only on app resume
            if (disable3gOnLaunch)
            {
                // Do not apply wifi only fallback if call was involved
                if (KandyApplication.getInstance().getCallManager()!=null && KandyApplication.getInstance().getCallManager().isInCall()){
                    // During a call the preference is left untouched and only this marker is set,
                    // yet disable3gOnLaunch is still cleared below, so the launch step is not
                    // retried after the call.
                    wifiOnlyFallback = true;
                }
                else {
                    // The write happens only while the flag is still false, so repeated triggers
                    // cause no extra writes; commit writes synchronously on the calling thread.
                    SharedPreferences startPreferences = KandyApplication.getInstance().getStartPreferences();
                    boolean wifiOnly = startPreferences.getBoolean(WIFI_ONLY_POLICY_KEY,false);
                    if (!wifiOnly)
                    {
                        startPreferences.edit().putBoolean(WIFI_ONLY_POLICY_KEY, true).commit();
                        LogManager.logger.debug("FringLocationManager:disable3G" + " " +
                                "FEATURE_ENABLE_WIFI_ONLY=TRUE");
                    }
                }

                // wifi only on launch is applied once
                disable3gOnLaunch = false;
            }
        }

        @Override
        public void onBackground(){
            LogManager.logger.debug("FringLocationManager:onBroughtToBackground() ");
        }
    };



    // Disables cellular data when the delayed alarm fires
    @NonNull
    private BroadcastReceiver disable3gReceiver = new BroadcastReceiver() {
        // Runs on the main thread when the alarm's broadcast arrives; the partial wake lock keeps
        // the CPU awake from acquire to release around the preference write.
        @Override
        public void onReceive(@NonNull Context context, Intent intent) {
            LogManager.logger.debug("FringLocationManager.mAlarmManagerBroadcastReceiver.new BroadcastReceiver()" +
                                " {...}:onReceive text");

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock =
                    pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, FringLocationManager.class.getSimpleName());
            // Acquired without a timeout, so the release at the end of this method must be
            // reached.
            wakeLock.acquire();

            // Do not apply wifi only fallback if call was involved
            if (KandyApplication.getInstance().getCallManager()!=null && KandyApplication.getInstance().getCallManager().isInCall()){
                wifiOnlyFallback = true;
            }
            else {
                // Disable cellular data
                SharedPreferences startPreferences = KandyApplication.getInstance().getStartPreferences();
                boolean wifiOnly = startPreferences.getBoolean(WIFI_ONLY_POLICY_KEY,false);
                if (!wifiOnly)
                {
                    startPreferences.edit().putBoolean(WIFI_ONLY_POLICY_KEY, true).commit();
                    LogManager.logger.debug("FringLocationManager:disable3G" + " " +
                            "FEATURE_ENABLE_WIFI_ONLY=TRUE");
                }
            }

            // This receiver is registered only on demand
            // unregister is needed now that event was handled
            KandyApplication.getInstance().getAppContext().unregisterReceiver(this);

            // Released only after unregistering, so the whole handler runs under the wake lock.
            wakeLock.release();
        }
    };

    /**
     * Unregisters callbacks, stops location updates and clears the cached location.
     */
    @Override
    public void onScreenShown(){
        // Order matters: the listener is removed and the timer cancelled while locationManager is
        // still set, because stopLocationListener needs it to remove updates, and the Looper is
        // quit so a waiting update thread ends.
        super.onScreenShown();
        KandyApplication.getInstance().getPushHandler().setCallback(null);
        stopLocationListener(locationListener);
        cancelTimer();
        quitUpdateLooper();
        // An update stopped here is no longer in progress, so one can start again after init.
        locationStatus = PresenceStatus.UNKNOWN;
        clearLocation();
        // With the manager null, sendLocation returns early and startLocationListner does nothing,
        // so nothing is reported until init runs again.
        locationManager = null;
    }

    /**
     * Nulling the field before quitting lets the check in sendLocationUpdate see that its Looper
     * is no longer current, so that thread skips Looper.loop.
     */
    private void quitUpdateLooper(){
        Looper looper = updateLooper;
        updateLooper = null;
        if (looper!=null)
            looper.quit();
    }


    /**
     * Does nothing when no timer exists; after it, the next updateLocation creates a fresh Timer.
     */
    private void cancelTimer(){
        if (locationTimer!=null){
            locationTimer.cancel();
            locationTimer = null;
        }
    }


    /**
     * Acquires location and send it to server
     */
    public void sendLocationUpdate(){
        // Gated by the persistence preferences flag, a separate source from the FeatureConfig flag
        // of the same key checked in init; when it is false, no thread is started.
        boolean sendOption = KandyApplication.getInstance().getPersistencePreferences()
                .getBoolean("featureEnable_sendLocationtoServer",false);
        if (sendOption){

            LogManager.logger.debug("FringLocationManager:sendLocationUpdate ");
            // The timestamp gives each update thread a distinct name in logs.
            String tName = "updateLocationThread[" + System.currentTimeMillis() + "]";
            Thread updateLocationThread = new Thread(new Runnable() {
                public void run() {
                     // There is a need to prepare thread for location callbacks
                    Looper.prepare();

                    // After this returns, the field still holds this thread's Looper only if a
                    // listener wait began. If a fix was sent at once, sendLocation already nulled
                    // it; if another update was in progress, it holds that thread's Looper or
                    // null. In both cases this thread ends without looping.
                    updateLocation();

                    //  need to run the message loop for the calling thread to receive this.
                    if (Looper.myLooper() == updateLooper)
                        Looper.loop();
                }
            }, tName);

            // Each call starts its own thread; overlapping calls are serialized by the
            // synchronized updateLocation and turned away by its UPDATING check.
            updateLocationThread.start();
        }
        else {
            LogManager.logger.debug("FringLocationManager:sendLocationUpdate send location to server:" + sendOption);
        }
    }

    /**
     * Answers false whenever refresh is disabled. Example with a 15-minute interval: a last ACTIVE
     * report 10 minutes ago gives 600000 < 900000, so no; 16 minutes gives 960000 > 900000, so
     * yes; after a failed or non-ACTIVE report the answer is yes at any time.
     */
    public boolean isUpdateNeeded(){

        if (PresenceStatus.UPDATING.equals(locationStatus)){
            LogManager.logger.debug("FringLocationManager:isUpdateNeeded NO currently in update progress " + locationStatus);
            return false;
        }

        boolean needUpdate = false;

        if (refreshIntervalEnabled){
            long refreshIntervalMillis = FeatureConfig.getInt("location_refresh_interval_minutes") * 60000L;
            long timeAfterReport = System.currentTimeMillis()-lastReportTime;
            needUpdate = timeAfterReport > refreshIntervalMillis || !locationReported;
        }

        if (needUpdate)
            LogManager.logger.debug("FringLocationManager:isUpdateNeeded YES");
        else
            LogManager.logger.debug("FringLocationManager:isUpdateNeeded NO");

        return needUpdate;
    }

    /**
     * Synchronized together with the UPDATING status so only one acquisition runs; the lock is
     * released on return, while the status stays UPDATING until the listener or the timer settles
     * it.
     */
    private synchronized void updateLocation(){
        // Runs on a thread with a prepared Looper, which location updates require

        if (PresenceStatus.UPDATING.equals(locationStatus)){
            LogManager.logger.warn("FringLocationManager:updateLocation currently updating in progress ignoroing event");
            return;
        }

        locationStatus = PresenceStatus.UPDATING;
        // Recorded so sendLocation can quit this Looper and sendLocationUpdate can tell whether to
        // loop.
        updateLooper = Looper.myLooper();
        int accuracyThresholdMeters = FeatureConfig.getInt("location_accuracy_threshold_meters");
        // Stored in fields for the listener, which runs after this method returns.
        this.accuracyThresholdMeters = accuracyThresholdMeters;
        int acquireIntervalSeconds = FeatureConfig.getInt("location_acquire_threshold_seconds");
        // Example: a config of 15 minutes gives 900000 ms, the age limit isValidLocation applies
        // to every fix in this run.
        refreshIntervalMillis = FeatureConfig.getInt("location_refresh_interval_minutes") * 60000L;


        // First make sure that the current known location (if any) is
        // good enough.
        if (isValidLocation(bestLocation,accuracyThresholdMeters, refreshIntervalMillis))
        {
            LogManager.logger.debug("FringLocationManager:updateLocation no update neede. keep using the " +
                                "current location");
            locationStatus = PresenceStatus.ACTIVE;
            // Location is up to date
            // Send location and exit now
            sendLocation();
            return;
        }

        // The cached fix failed the test, so it and the country code are dropped before falling
        // back; if no fix arrives at all, sendLocation reports a blank Location.
        clearLocation();
        // The last known fix of the preferred provider is reused only if it passes the same age
        // and accuracy test.
        Location mostRecentLocation = getLastKnownLocation();
        if (isValidLocation(mostRecentLocation,accuracyThresholdMeters, refreshIntervalMillis))
        {
            //Using the most recent location
            LogManager.logger.debug("FringLocationManager:updateLocation use the last know location" + " " + mostRecentLocation);
            bestLocation = mostRecentLocation;
            locationStatus = PresenceStatus.ACTIVE;
            // Send location and exit now
            sendLocation();
            return;
        }

        // Blocked means no manager, no permission, or neither provider enabled; a BLOCKED status
        // is then reported at once without waiting.
        boolean isBlocked = !isLocationProviderEnabled();
        if (!isBlocked){
            // A timer left from an earlier run is cancelled before its replacement, so only the
            // newest timeout can fire.
            if (locationTimer!=null)
                locationTimer.cancel();

            locationTimer = new Timer();

            // Runs on the Timer's thread when the wait expires without a valid fix.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    LogManager.logger.debug("FringLocationManager.updateLocation(...)." +
                            "new TimerTask() {...}:run:  mIgnoreLocationUpdates=" +
                                   ignoreLocationUpdates);

                    // A valid fix has already stopped the listener and reported, so this late
                    // timeout does nothing.
                    if (ignoreLocationUpdates)
                        return;
                    LogManager.logger.debug("FringLocationManager.updateLocation(...).new TimerTask() " +
                            "{...}:run finshed to wait for lactaion and not recived location NOT AVAILBLE!");
                    // Removing the listener also sets the ignore flag, so fixes still queued on
                    // the update thread are dropped.
                    stopLocationListener(locationListener);

                    // Time out may switch to WiFi only
                    boolean disable3GOnBadLocation =
                            FeatureConfig.getBoolean2("featureEnable_disable3GOnBadLocation");

                    // With this config flag on, a timeout applies the same Wi-Fi-only preference
                    // rule as on launch, skipped during a call.
                    if (disable3GOnBadLocation)
                    {
                        // Do not apply wifi only fallback if call was involved
                        if (KandyApplication.getInstance().getCallManager()!=null && KandyApplication.getInstance().getCallManager().isInCall()){
                            wifiOnlyFallback = true;
                        }
                        else {
                            // Disable cellular data
                            SharedPreferences startPreferences = KandyApplication.getInstance().getStartPreferences();
                            boolean wifiOnly = startPreferences.getBoolean(WIFI_ONLY_POLICY_KEY,false);
                            if (!wifiOnly)
                            {
                                startPreferences.edit().putBoolean(WIFI_ONLY_POLICY_KEY, true).commit();
                                LogManager.logger.debug("FringLocationManager:disable3G" + " " +
                                                "FEATURE_ENABLE_WIFI_ONLY=TRUE");
                            }
                        }
                    }

                    // Providers are checked again because they may have been turned off during the
                    // wait; the report then uses whatever fix filterLocation kept in bestLocation,
                    // possibly none.
                    if (!isLocationProviderEnabled())
                        locationStatus = PresenceStatus.BLOCKED;
                    else
                        locationStatus = PresenceStatus.UNKNOWN;

                    // sendLocation also quits the update thread's Looper, which ends that thread.
                    sendLocation();
                }
            };
            LocationListener locationListener = this.locationListener;
            startLocationListner(locationListener);
            // Example: a config of 30 seconds schedules the timeout 30000 ms after the listener
            // starts.
            locationTimer.schedule(timerTask, acquireIntervalSeconds*1000L);
            LogManager.logger.debug("FringLocationManager:updateLocation timer to acquire location started!" + " " +
                                "schedule in " + acquireIntervalSeconds + "[sec]");
        }else {
            LogManager.logger.debug("FringLocationManager:isValidLocation location is blocked");
            locationStatus = PresenceStatus.BLOCKED;
            // Send location and exit now
            sendLocation();
        }
    }

    /**
     * Static, so the thresholds come in as arguments. Example with 500 m and 15 minutes: a fix 5
     * minutes old with accuracy 120 passes; accuracy 600, or an age of 20 minutes, fails; a
     * refresh interval of 0 or less drops the age test. The accuracy test is strict, so an
     * accuracy equal to the threshold fails.
     */
    private static boolean isValidLocation(@Nullable Location location, int accuracyMeters, long refreshIntervalMillis) {

        if (location != null) {

            LogManager.logger.debug("FringLocationManager:isValidLocation location[provider=" + location.getProvider() + ", lat=" + location.getLatitude() + ", lon="+ location.getLongitude() + " acc=" + location.getAccuracy() +"]");
            LogManager.logger.debug("FringLocationManager:isValidLocation required accuracy=" + accuracyMeters/1000 + "[km], interval=" + refreshIntervalMillis/1000/60 + "[min]");
            // A fix older than the refresh interval is not reused
            boolean isRecent = refreshIntervalMillis <= 0 ||
                    System.currentTimeMillis() - location.getTime() < refreshIntervalMillis;
            boolean isGoodAccuracy = isRecent && location.getAccuracy() < accuracyMeters ;

            if (isGoodAccuracy){
                LogManager.logger.debug("FringLocationManager:isGoodLocation YES");
                return true;
            }
            else {
                LogManager.logger.debug("FringLocationManager:isValidLocation isGoodAccuracy=" + isGoodAccuracy);
            }
        }

        LogManager.logger.debug("FringLocationManager:isGoodLocation NO " );
        return false;
    }

    /**
     * Does nothing without a manager, permission or provider; the timer scheduled afterwards still
     * runs and ends the wait.
     */
    private void startLocationListner(@Nullable LocationListener locationListener) {

        LogManager.logger.debug("FringLocationManager:startLocationListner ");
        if (locationManager!=null){

            String provider = getActiveProvider();
            if (!hasLocationPermission() || provider==null){
                LogManager.logger.debug("FringLocationManager: NETWORK OR GPS Location is not enable ");
            }
            else {
                // Cleared before requesting so the first fix and the timer are not skipped because
                // of a flag left true by an earlier stop.
                ignoreLocationUpdates = false;
                // Zero minimum time and distance ask for every fix the provider produces;
                // callbacks go to the Looper of the calling thread, which is why updateLocation
                // must run on a prepared one.
                locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
            }
        }
    }

    public void stopLocationListener(@Nullable LocationListener locationListener) {
        LogManager.logger.debug("FringLocationManager:stopLocationListner" + ":  ");
        // Set before the permission and null checks, so even when updates cannot be removed, the
        // listener and the timer ignore further events.
        ignoreLocationUpdates = true;
        if (!hasLocationPermission())
            return;
        if (locationManager!=null && locationListener!=null){
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Returns null without permission, before init or after teardown, or with no enabled provider;
     * the result may be arbitrarily old, which is why callers test it with isValidLocation.
     */
    @Nullable
    public Location getLastKnownLocation(){
        LogManager.logger.debug("start getLastKnownLocation");
        if (!hasLocationPermission())
        {
            LogManager.logger.error("FringLocationManagergetLastKnownLocation:  missing location permission");
        }
        else if (locationManager!=null){
            String provider = getActiveProvider();
            LogManager.logger.debug("FringLocationManager" + "::getLastKnownLocation provider " + provider);
            if (provider!=null){
                return locationManager.getLastKnownLocation(provider);
            }
        }

        return null;
    }

    /**
     * Delivered on the update thread's Looper; a valid fix finishes the run at once, while weaker
     * fixes are only kept and the wait continues until the timer fires.
     */
    @Nullable
    private final LocationListener locationListener = new LocationListener() {

        public void onLocationChanged(@NonNull Location location) {
            LogManager.logger.verbose("FringLocationManager.updateLocation(...).new LocationListener() {...}" +
                                ":onLocationChanged mIgnoreLocationUpdates=" +
                               ignoreLocationUpdates);

            if (ignoreLocationUpdates) return;
            if (isValidLocation(location, accuracyThresholdMeters, refreshIntervalMillis))
            {
                LogManager.logger.debug("FringLocationManager.updateLocation(...).new LocationListener() {...}" +
                                ":onLocationChanged:  isValidLocation=" +
                                "true");
                // Set before sendLocation so the report carries ACTIVE and its success marks the
                // location as reported.
                locationStatus = PresenceStatus.ACTIVE;
                // Stopping, cancelling and sending in this order keeps the timer from also
                // reporting; sendLocation then quits this thread's Looper.
                stopLocationListener(this);
                cancelTimer();
                sendLocation();
            }
            else {
                 // Keep the new location if it is better than the current one
                 Location tljocation = filterLocation(location);
                 // A null result means the new fix was judged worse than the kept one.
                 if (tljocation!=null){
                     LogManager.logger.debug("FringLocationManager.updateLocation(...).new LocationListener() {...}" +
                                    ":onLocationChanged:  loc=" +
                                   tljocation);
                     bestLocation = tljocation;
                 }
                LogManager.logger.error("FringLocationManager.updateLocation(...).new LocationListener() {...}" +
                                        ":onLocationChanged:  wait...");
            }
        }

        public void onStatusChanged(String s, int i, Bundle bundle) {
            LogManager.logger.debug("FringLocationManager.updateLocation(...).new LocationListener() {...}" +
                                ":onStatusChanged ");
        }

        public void onProviderEnabled(String s) {
            LogManager.logger.debug("FringLocationManager.updateLocation(...).new LocationListener() {...}" +
                                ":onProviderEnabled ");
        }

        public void onProviderDisabled(String s) {
            LogManager.logger.debug("FringLocationManager.updateLocation(...).new LocationListener() {...}" +
                    ":onProviderDisabled ");
        }
    };

    /**
     * Returns the new fix if it should replace bestLocation, or null to keep the old one; when
     * there is no current fix, any fix is accepted.
     */
    @Nullable
    protected Location filterLocation(@NonNull Location location) {

        boolean isValid = true;

        if (bestLocation!=null){
            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            long timeDelta = location.getTime() - bestLocation.getTime();
            // Two minutes is 120000 ms; a fix more than that newer is always accepted, and one
            // more than that older is always rejected.
            boolean isSignificantlyNewer = timeDelta > 120000L;
            boolean isSignificantlyOlder = timeDelta < -120000L;
            boolean isNewer = timeDelta > 0;

            if (!isSignificantlyNewer){
                if (isSignificantlyOlder) {
                    // More than two minutes older, discard it
                    isValid = false;
                }
                else {
                    // The float difference is truncated to int, so for example 50.7 against 50.2
                    // gives 0 and the two fixes count as equally accurate.
                    int accuracyDelta = (int) (location.getAccuracy() - bestLocation.getAccuracy());
                    boolean isLessAccurate = accuracyDelta > 0;
                    boolean isMoreAccurate = accuracyDelta < 0;
                    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
                    String provider = location.getProvider();
                    String bestProvider = bestLocation.getProvider();
                    boolean isFromSameProvider = provider == null ? bestProvider == null : provider.equals(bestProvider);

                    // Example: a fix 60 s newer from the same provider with accuracy 150 against
                    // 20 gives a delta of 130, which is not significant, so it is accepted; with
                    // accuracy 300 the delta of 280 exceeds 200 and it is rejected. A more
                    // accurate fix is accepted even when it is up to two minutes older.
                    isValid = isMoreAccurate ||
                                    (isNewer && !isLessAccurate) ||
                                    (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
                }
            }
        }

        if (isValid){
            LogManager.logger.debug("FringLocationManager" + ":makeUseOfNewLocation " +
                            "new location " + location);
            return location;
        }
        else {
            LogManager.logger.debug("FringLocationManager" + ":makeUseOfNewLocation " +
                    "leaving same location");
            return null;
        }
    }

    /**
     * Unlike getActiveProvider it also checks the runtime permission, and it returns false before
     * init and after teardown.
     */
    public boolean isLocationProviderEnabled(){
         return locationManager!=null  && hasLocationPermission() &&
        (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    /**
     * Below Android 6.0 location permissions are granted at install, so the check passes; from 6.0
     * on, either the fine or the coarse permission is enough.
     */
    public static boolean hasLocationPermission(){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                PermissionUtils.hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                PermissionUtils.hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Send Location to Kandy server
     */
    private void sendLocation(){

        // The Looper is quit before the null check, so an update thread ends even when teardown
        // has already dropped the manager.
        quitUpdateLooper();

        if (locationManager==null)
            return;

        LogManager.logger.debug("FringLocationManager" + ":sendLocation LocationStatus=" + locationStatus + " mCurrentBestLocation = " + bestLocation);

        Location bkLoc;
        if (bestLocation!=null) {
            // The copy lets the debug branch change coordinates without altering bestLocation,
            // which getLocationDescription and later runs still read.
            bkLoc = new Location(bestLocation);

            // Allows sending a mock location of the country selected in settings
            if (FeatureConfig.getBoolean2("featureEnable_show_location_debug_screen") || FeatureConfig.isDebugMode()) {

                Double lat = null;
                Double lon = null;
                Float accuracy = bkLoc.getAccuracy();
                boolean doMockLocation = true;
                // The saved value is an ordinal of the debug country enum, used directly as an
                // index into values().
                int locationDebugCountry = KandyApplication.getInstance().getStartPreferences().getInt("location_debug_country" , MainSettingsActivity.LocationDebugCountry.DEFAULT.ordinal());
                MainSettingsActivity.LocationDebugCountry country = MainSettingsActivity.LocationDebugCountry.values()[locationDebugCountry];
                // Countries without a case, including DEFAULT, fall through to default and leave
                // the real fix unchanged.
                switch (country) {
                    case FRANCE:
                        lat = 46.597976;
                        lon = 2.004748;
                        break;
                    case US:
                        lat = 39.693365;
                        lon = -100.762656;
                        break;
                    case CANADA:
                        lat = 60.30662;
                        lon = -113.929687;
                        break;
                    case UK:
                        lat = 54.821078;
                        lon = -2.432582;
                        break;
                    case DOM:
                        lat = 16.217274;
                        lon = -61.653943;
                        break;
                    case CHINA:
                        lat = 34.962072;
                        lon = 104.224002;
                        break;
                    case INDIA:
                        lat = 21.7679;
                        lon = 78.8718;
                        break;
                    case UNKNOWN:
                        // Only this case also changes the reported status, setting it to UNKNOWN
                        // along with zero coordinates and an accuracy of 1.
                        lat = 0.0;
                        lon = 0.0;
                        accuracy = 1.0f;
                        locationStatus =  PresenceStatus.UNKNOWN;
                        break;
                    default:
                        doMockLocation = false;
                        break;
                }

                if (doMockLocation) {
                    LogManager.logger.debug("FringLocationManager" + ":" + "mock country=" + country);
                    bkLoc.setLatitude(lat);
                    bkLoc.setLongitude(lon);
                    bkLoc.setAccuracy(accuracy);
                }
            }
        }
        else {
            // With no fix at all, a fresh Location named after the active provider, possibly null,
            // is sent with coordinates 0,0, and the country is resolved from those.
            bkLoc = new Location(getActiveProvider());
        }

        double latitude = bkLoc.getLatitude();
        double longitude = bkLoc.getLongitude();

        String countryLongCode = null;
        String countryShortCode = null;

        // Resolved from the copied coordinates, so mock coordinates yield the mock country.
        CountryCodeResolver countryCodeResolver = new CountryCodeResolver(latitude, longitude);
        Country country = countryCodeResolver.resolveCountry();

        // When resolution fails, both codes go out null and countryCode keeps its previous value.
        if (country != null) {
            countryCode = country.getShortName();
            countryShortCode = country.getShortName();
            countryLongCode = country.getLongName();
        }

        // Cleared before sending, so a failure or a non-ACTIVE status leaves it false and the next
        // isUpdateNeeded asks for a refresh.
        locationReported = false;

        com.ixroto.kandy.api.services.location.LocationParams locationParams = new com.ixroto.kandy.api.services.location.LocationParams(bkLoc, locationStatus, countryShortCode, countryLongCode);
        LogManager.logger.debug("FringLocationManager:sendLocation LocationStatus=" + " " + locationStatus + " location = " + bkLoc + " countryShortCode = " + countryShortCode + " countryLongCode = " + countryLongCode + " mCurrentBestLocation = " + bestLocation);

        // The callback's no-argument a logs success and records the report time; the two-argument
        // a logs the response code and message and clears locationReported.
        com.ixroto.kandy.api.KandySdk.getServices().getLocation().a(
        locationParams,
        new OperationCallback() {

            @Override
            public void a() {
                LogManager.logger.debug("KandyFringLocationManager:Success reportLocation");
                // Set on every successful report, while locationReported is set only for ACTIVE,
                // so the interval runs from the last successful send of any status.
                lastReportTime = System.currentTimeMillis();
                if (PresenceStatus.ACTIVE.equals(locationStatus))
                {
                    locationReported = true;
                }
            }

            @Override
            public void a(int responseCode, String err) {
                LogManager.logger.warn("KandyFringLocationManager:Failed reportLocation responseCode = " + responseCode + " err = " + err);
                locationReported = false;
            }
        });
    }

    // Schedules disabling cellular data after the given delay
    public void disable3gDelayed(long delay) {

        LogManager.logger.debug("FringLocationManager:disable3gDelayed delay=" + delay);

        // Each call registers the receiver for this action; the receiver unregisters itself when
        // the alarm fires.
        IntentFilter intentFilter = new IntentFilter("CLOSE_3G_INTENT");
        KandyApplication.getInstance().getAppContext().registerReceiver(disable3gReceiver, intentFilter);

        // Cancelling the earlier alarm leaves at most one pending, so the newest delay wins.
        if (disable3gIntent != null)
            alarmManager.cancel(disable3gIntent);

        Intent actionIntent = new Intent("CLOSE_3G_INTENT");
        // With request code 0 and the same action, this intent matches the one used by any earlier
        // alarm.
        disable3gIntent = PendingIntent.getBroadcast(KandyApplication.getInstance().getAppContext(), 0, actionIntent, 0);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis() + delay);
        // Example: a delay of 600000 fires about ten minutes later; RTC_WAKEUP wakes the device
        // for it.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), disable3gIntent);
    }

    /**
     * Resets the cache so the next update cannot reuse an old fix, and getCountryName and
     * getLocationDescription fall back to null and "unknown".
     */
    private void clearLocation(){
        bestLocation = null;
        countryCode = null;
    }

    /**
     * Each constant carries an int code separate from its ordinal: OK has ordinal 2 but toInt 0,
     * while UPDATING has ordinal 3 and toInt 3. Only UPDATING keeps the default toString, which
     * still yields its name.
     */
    public enum LocationStatus{

        UNKNOWN(1){
            @Override
            @NonNull
            public String toString(){
                return "UNKNOWN";
            }
        },

        BLOCKED(2){
            @Override
            @NonNull
            public String toString(){
                return "BLOCKED";
            }
        },

        OK(0){
            @Override
            @NonNull
            public String toString(){
                return "OK";
            }
        },

        UPDATING(3);

        private int mValue;

        LocationStatus(int value) {
            this.mValue = value;
        }

        public int toInt() {
            return mValue;
        }
    }


    /**
     * Maps the stored short code to a country name in the device's default locale, by way of a
     * Locale with an empty language.
     */
    @Nullable
    public String getCountryName(){
        if (countryCode!=null){
            Locale loc = new Locale("", countryCode);
            return loc.getDisplayCountry();
        }
        return null;
    }

    /**
     * Shows the coordinates of the kept fix, which may be one below the accuracy threshold that
     * filterLocation kept.
     */
    @NonNull
    public String getLocationDescription(){
        if (bestLocation!=null)
            return "(lat=" + bestLocation.getLatitude() +", lon="+bestLocation.getLongitude() +")";

        return "unknown";
    }
}
