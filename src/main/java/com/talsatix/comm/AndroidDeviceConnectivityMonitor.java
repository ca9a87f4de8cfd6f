/*
 * Answers connectivity questions from Android's ConnectivityManager and, once registered, turns
 * each connectivity broadcast into setChanged and notifyObservers calls. The constructor looks
 * once, by reflection, for an int constant naming WiMax and stores its value, and whether it maps
 * to a network, in static fields that the static checks share. isNetworkAvailable applies the
 * Wi-Fi-only rules from the feature configuration. getCurrentNetworkType reduces the connection to
 * a byte code that getNetworkTypeName turns into a label. getNetworkInfo falls through several
 * sources to find a connected network. A nested reporter times how long the device was offline and
 * sends that time to the analytics reporter when a connection returns.
 */
package com.talsatix.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

import com.talsatix.KandyApplication;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;

import java.lang.reflect.Field;

/**
 * <p/>
 * Android specific internet connectivity monitor.
 */
public class AndroidDeviceConnectivityMonitor extends NetworkMonitor {

    /**
     * Prefix of the connectivity receiver's log lines.
     */
    public static final String tag = "a";

    /**
     * The internal BroadcastReceiver for watching the android connectivity.
     */
    private @Nullable BroadcastReceiver connectivityReceiver;

    /**
     * Used for system services and for both registering and unregistering the receiver, so
     * register and unregister act on the same context.
     */
    private Context context;

    /**
     * Lives as long as the monitor, so an offline start time survives from one broadcast to the
     * next.
     */
    private @NonNull ConnectivityStatsReporter statsReporter = new ConnectivityStatsReporter();

    /** whether the device reports a WiMax network */
    private static boolean supportsWimax = false;

    /**
     * network type value of the WiMax network, read by reflection
     * from the ConnectivityManager
     */
    private static int wimaxNetworkType = 0;

    /**
     * Each new instance overwrites the static WiMax fields, which every static check then reads.
     */
    public AndroidDeviceConnectivityMonitor(Context context) {
        this.context = context;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        /** Check if WiMax is supported by checking the connectivity service. */
        Field wimaxNetworkTypeField;
        // getFields lists only public fields, inherited ones included; the first int field whose
        // name contains WIMAX in any case is used.
        for (Field field : cm.getClass().getFields()) {
            if (field.getType().equals(int.class)
                    && field.getName().toUpperCase().contains("WIMAX")) {
                try {
                    wimaxNetworkTypeField = field;
                    // supportsWimax becomes true only if ConnectivityManager returns a NetworkInfo
                    // for the value read.
                    wimaxNetworkType = wimaxNetworkTypeField.getInt(cm);
                    NetworkInfo netInfo = cm.getNetworkInfo(wimaxNetworkType);
                    supportsWimax = netInfo != null;
                }

                /** Do nothing. Wimax is then treated as not supported. */
                catch (IllegalArgumentException e) {
                }
                catch (IllegalAccessException e) {
                }

                // only the first WiMax field is checked
                break;
            }
        }

        LogManager.logger.debug("AndroidDeviceConnectivityMonitor:AndroidDeviceConnectivityMonitor"
                + " SupportsWimax=" + supportsWimax
                + " value=" + wimaxNetworkType);
    }

    @Override
    public final boolean isAvailable() {
        // Delegates to the static check with this monitor's context.
        return isNetworkAvailable(context);
    }

    /**
     * Checks if a network is available.
     *
     * @param context
     *            used to get the connectivity service
     */
    public static boolean isNetworkAvailable(@NonNull Context context) {
        // Before the user is validated the on-registration Wi-Fi-only flag decides the mode, and
        // after that the general one does.
        boolean ret = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Compared below with 4, the code that this class's getCurrentNetworkType gives for Wi-Fi
        // or WiMax and getNetworkTypeName labels "Wifi".
        byte currentNetworkType = FringConnectionManager.getCurrentNetworkType();

        final NetworkInfo mobNet = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        final NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // A missing preference counts as not validated.
        final boolean isUserValidated = KandyApplication.getInstance().getStartPreferences().getBoolean("USER_VALIDATED", false);
        final boolean doesFeatureSuppotsWifiOnly;
        if (isUserValidated) {
            doesFeatureSuppotsWifiOnly = FeatureConfig.getBoolean2("featureEnable_wifiOnly");
        } else {
            doesFeatureSuppotsWifiOnly = FeatureConfig.getBoolean2("featureEnable_wifiOnlyOnRegistration");
        }

        if (doesFeatureSuppotsWifiOnly) {
            /** If feature is WIFI only then look only for wifi and return true or false at the end */
            if (currentNetworkType != 4) {
                // In Wi-Fi-only mode any other current type fails at once, and mobile and
                // active-network checks are never reached.
                return false;
            }

            // Even with type 4 the Wi-Fi NetworkInfo must itself be CONNECTED; a WiMax connection
            // alone doesn't pass here.
            boolean wifiAvailable = false;

            if (wifi != null) {
                if (wifi.getState() == NetworkInfo.State.CONNECTED) {
                    wifiAvailable = true;
                }
            }

            return wifiAvailable;

        } else {
            /**  we support any available network
             * no matter its wifi or mobile networks */
            if ((mobNet != null && mobNet.getState() == NetworkInfo.State.CONNECTED)
                    || (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)
                    || isWimaxConnected(cm)) {
                // Any one of mobile, Wi-Fi or WiMax in the CONNECTED state is enough; CONNECTING
                // doesn't count.
                ret = true;
            }
        }

        /**
         * If no network was found, also check whether the system reports an active connected network.
         */
        if (!ret && !doesFeatureSuppotsWifiOnly) {
            // Last chance: any connected active network, whatever its type, counts as available
            // and is logged as an error because the typed checks missed it.
            NetworkInfo aNetworkInfo = cm.getActiveNetworkInfo();

            if (aNetworkInfo != null && aNetworkInfo.isConnected()) {
                LogManager.logger.error("AndroidDeviceConnectivityMonitor:checkDeviceConnectivity Connectivity failed but active network is connected.");
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Only the CONNECTED state counts.
     */
    public static boolean isMobileConnected() {
        ConnectivityManager cm = (ConnectivityManager) KandyApplication.getInstance().getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo mobNet = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (mobNet != null && mobNet.getState() == NetworkInfo.State.CONNECTED);
    }

    /**
     * Check type of network connection using number values associated with the type.
     *
     * @return value associated with type of connection
     */
    public static byte getCurrentNetworkType() {
        // Codes: -1 nothing connected, 0 GPRS, CDMA or 1xRTT, 1 EDGE, 2 any other mobile subtype,
        // 4 Wi-Fi or WiMax; Wi-Fi is checked first, so with both Wi-Fi and mobile up the result is
        // 4, and 3 and 5 are not produced here.
        byte networkType = -1;
        ConnectivityManager cm = (ConnectivityManager) KandyApplication.getInstance().getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if ((wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) || isWimaxConnected(cm)) {
            networkType = 4;
            return networkType;
        }

        final NetworkInfo mobNet = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if ((mobNet != null && mobNet.getState() == NetworkInfo.State.CONNECTED)) {
            // mobile cellular
            int netSubType = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getSubtype();
            LogManager.logger.debug("AndroidDeviceConnectivityMonitor: mobile network subtype: "
                    + netSubType);
            // For example EDGE gives 1, while LTE and any subtype not listed fall to default and
            // give 2.
            switch (netSubType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    networkType = 0;
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    networkType = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                default:
                    networkType = 2;
                    break;
            }
        }
        return networkType;
    }

    /**
     * Any code without a case, or -1, maps to "Unknown".
     */
    public static String getNetworkTypeName() {
        switch (getCurrentNetworkType()) {
            case -1:
                return "Unknown";

            case 0:
                return "Gprs";

            case 1:
                return "Edge";

            case 2:
                return "3G";

            case 3:
                return "BT";

            case 4:
                return "Wifi";

            case 5:
                return "Http";

            default:
                break;

        }
        return "Unknown";
    }

    @Override
    public final byte getNetworkType() {
        return getCurrentNetworkType();
    }

    /**
     * Get the connected network.
     */
    @Override
    public final @Nullable NetworkInfo getNetworkInfo() {
        // Search order: active network, then the first connected entry of getAllNetworkInfo, then
        // Wi-Fi, mobile and WiMax by type; null if none is connected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        /** check if there is active connection and use it */
        final NetworkInfo aNetworkInfo = cm.getActiveNetworkInfo();
        if (aNetworkInfo != null && aNetworkInfo.isConnected()) {
            return aNetworkInfo;
        }

        /** Loop over all network info's on the platform and return the first one that's connected */
        for (NetworkInfo networkInfoToken : cm.getAllNetworkInfo()) {
            if (networkInfoToken != null) {
                // An exception from one entry is logged and the loop goes on to the next.
                try {
                    if (networkInfoToken.isConnected()) {
                        return networkInfoToken;
                    }
                }
                catch (Exception e) {
                    LogManager.logger.error("AndroidDeviceConnectivityMonitor:getConnectedNetworkInfo Error checking netowrk type." + e.toString());
                    continue;
                }
            }
        }

        final NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null && wifi.isConnected()) {
            return wifi;
        }

        final NetworkInfo mMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mMobile != null && mMobile.isConnected()) {
            return mMobile;
        }

        /** check the WiMax network if a WiMax type was found */
        if (wimaxNetworkType != ConnectivityManager.TYPE_MOBILE) {
            // wimaxNetworkType stays 0 when no WiMax field was found, and 0 is TYPE_MOBILE,
            // already checked above, so in that case this lookup is skipped.
            try {
                NetworkInfo wimax = cm.getNetworkInfo(wimaxNetworkType);
                if (wimax != null && wimax.isConnected()) {
                    return wimax;
                }
            }
            catch (Exception e) {
                LogManager.logger.error("AndroidDeviceConnectivityMonitor:getConnectedNetworkInfo Error checking WiMax " + e.toString());
            }
        }

        return null;
    }

    @Override
    public final void register() {
        // A second call while registered only logs an error, so this instance holds at most one
        // registered receiver.
        if (connectivityReceiver == null) {
            LogManager.logger.debug("AndroidDeviceConnectivityMonitor:register:  ");
            connectivityReceiver = new ConnectivityBroadcastReceiver();
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connectivityReceiver, intentFilter);
        }
        else {
            LogManager.logger.error("AndroidDeviceConnectivityMonitor:register:  BroadcastReceiver is already registered!");
        }
    }

    /**
     * Unregister Receiver.
     */
    @Override
    public final void unregister() {
        // An IllegalArgumentException from unregisterReceiver is ignored; clearing the field on
        // success lets register run again.
        try {
            if (connectivityReceiver != null) {
                LogManager.logger.debug("AndroidDeviceConnectivityMonitor:unregister:  ");
                context.unregisterReceiver(connectivityReceiver);
                connectivityReceiver = null;
            }
        }
        catch (IllegalArgumentException ignore) {
        }
    }

    /**
     * Check to see if Wimax is connected. Returns false if the platform does not support Wimax.
     */
    private static boolean isWimaxConnected(@NonNull ConnectivityManager cm) {
        // Returns false at once if the constructor found no WiMax network; otherwise a null
        // NetworkInfo or any other exception is caught and also yields false.
        if (!supportsWimax) {
            return false;
        }

        boolean result = false;

        try {
            NetworkInfo netInfo = cm.getNetworkInfo(wimaxNetworkType);
            final NetworkInfo.State netState = netInfo.getState();
            if (netState == NetworkInfo.State.CONNECTED) {
                result = true;
            }
        }
        catch (Exception e) {
            LogManager.logger.debug("AndroidDeviceConnectivityMonitor:checkWiMaxStatus Error while searching for WiMax." + e.toString());
            e.printStackTrace();
        }

        return result;
    }

    private final class ConnectivityBroadcastReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, @NonNull Intent intent) {
            // Only the connectivity action is handled; its extras are logged below for diagnosis.
            if (ConnectivityManager.CONNECTIVITY_ACTION.compareToIgnoreCase(intent.getAction()) == 0) {
                LogManager.logger.verbose(tag + ": onReceive: got " + ConnectivityManager.CONNECTIVITY_ACTION);

                // log the extras of the broadcast
                if (intent != null) {
                    Bundle b = intent.getExtras();
                    if (b != null) {
                        LogManager.logger.debug(tag + ": EXTRA_INFO: " + b.getString(ConnectivityManager.EXTRA_EXTRA_INFO));
                        LogManager.logger.debug(tag + ": IS_FAILOVER: " + String.valueOf(b.getBoolean(ConnectivityManager.EXTRA_IS_FAILOVER)));
                        LogManager.logger.debug(tag + ": NETWORK_INFO: " + String.valueOf(b.getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO)));
                        LogManager.logger.debug(tag + ": NO_CONNECTIVITY: " + String.valueOf(b.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)));
                        LogManager.logger.debug(tag + ": OTHER_NETWORK_INFO: " + String.valueOf(b.getParcelable(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO)));
                        LogManager.logger.debug(tag + ": REASON: " + b.getString(ConnectivityManager.EXTRA_REASON));
                    }
                }

                try {
                    // Uses the monitor's own context rather than the receiver's parameter.
                    ConnectivityManager connectivityManager = (ConnectivityManager) AndroidDeviceConnectivityMonitor.this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Exceptions from the reporter are logged so observers are still notified
                    // below.
                    statsReporter.onNetworkChanged(connectivityManager);
                }
                catch (Exception ex) {
                    LogManager.logger.error("AndroidDeviceConnectivityMonitor.ConnectivityBroadcastReceiver:onReceive " + ex.toString());
                    ex.printStackTrace();
                }

                // Observers are told on every connectivity broadcast, whether or not the reporter
                // succeeded.
                AndroidDeviceConnectivityMonitor.this.setChanged();
                AndroidDeviceConnectivityMonitor.this.notifyObservers();
            }
        }
    }


    /**
     * Tracks offline periods across connectivity broadcasts for analytics.
     */
    private final static class ConnectivityStatsReporter {
        /**
         * Wall-clock time of the first broadcast found without a connection; 0 means no offline
         * period is open.
         */
        long connectedSince = 0;

        final void onNetworkChanged(@Nullable ConnectivityManager cm) {
            if (cm == null) {
                LogManager.logger.error("AndroidDeviceConnectivityMonitor.ConnectivityStatsReporter:networkChanged cm is null");
                return;
            }

            // With no active network, the first connected entry of getAllNetworkInfo is used.
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null) {
                final NetworkInfo[] all = cm.getAllNetworkInfo();
                for (NetworkInfo ni : all) {
                    if (ni.isConnected()) {
                        networkInfo = ni;
                        break;
                    }
                }
            }

            if (networkInfo != null && networkInfo.isConnected()) {
                // log the connection
                if (connectedSince != 0) {
                    final GoogleAnalyticsManager reporter = KandyApplication.getInstance().getAnalyticsReporter();
                    if (reporter != null) {
                        // Offline seconds, for example offline at 1000000 ms and online at 1045500
                        // ms gives 45500 / 1000 = 45; the cast applies before the division, so a
                        // gap above 2147483647 ms wraps.
                        final int disconnectedTime = (int)(System.currentTimeMillis() - connectedSince) / 1000;
                        reporter.sendEventByType(ReportCategory.EVENTS, CallEvent.NETWORK_CONNECTED, 
                                networkInfo.getTypeName() + "/" + networkInfo.getSubtypeName(), disconnectedTime);
                    }
                    // Reset even when no reporter exists, which drops that offline period.
                    connectedSince = 0;
                }

                return;
            }

            // Only the first offline broadcast sets the time, so later offline broadcasts don't
            // move the start.
            if (connectedSince == 0) {
                connectedSince = System.currentTimeMillis();
            }
        }
    }
}
