/*
 * Reports device and app facts from Build and the app context, and produces a device id that stays
 * the same across calls. getNativeDeviceId first returns any id already saved in PreferenceStore
 * under nativeDeviceId. Otherwise it picks one from the platform and saves it, except for the
 * Android ID, so later calls take the first path.
 */
package com.ixroto.kandy.port.device;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.port.storage.PreferenceStore;

import java.util.UUID;

/**
 * Android implementation of {@link DeviceInfoProvider}.
 */
public final class DeviceInfo implements DeviceInfoProvider
{
    @Override
    public final String getDeviceModel()
    {
        return Build.MODEL;
    }

    @Override
    public final String getOsVersion()
    {
        return Build.VERSION.RELEASE;
    }

    @Override
    public final int getApiLevel()
    {
        return Build.VERSION.SDK_INT;
    }

    @Override
    public final String getPackageName()
    {
        return Kandy.getContext().getPackageName();
    }

    @Override
    public final String getPlatform()
    {
        return "android";
    }

    @Override
    public final String getNativeDeviceId()
    {
        KandyLog.logDebug("KandyDeviceInfo", "getNativeDeviceId: ");
        // load from prefs
        String deviceId = PreferenceStore.getInstance().getString(
                "nativeDeviceId", null);
        if (isNotEmpty(deviceId))
        {
            KandyLog.logDebug("KandyDeviceInfo",
                    "getNativeDeviceId:  loaded from local storage: " + deviceId);
            return deviceId;
        }

        Context context = Kandy.getContext();

        // From Android 6 (API 23) the ANDROID_ID setting is returned without being saved, so each
        // call reads it again. If it is null, the telephony and Wi-Fi steps are skipped and the
        // code goes straight to a random UUID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Android 6 and above: use the Android Id, it is not stored
            deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            if (deviceId != null)
            {
                KandyLog.logDebug("KandyDeviceInfo",
                        "getNativeDeviceId: use Secure.ANDROID_ID as device id "
                                + deviceId);
                return deviceId;
            }
        }
        else
        {
            // Below API 23 the telephony device id is tried first, then the Wi-Fi MAC address. A
            // missing permission throws SecurityException, which is logged and lets the next
            // source be tried.
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            try
            {
                // Throws SecurityException without the phone state permission
                deviceId = telephonyManager.getDeviceId();
                if (isNotEmpty(deviceId))
                {
                    KandyLog.logDebug("KandyDeviceInfo",
                            "getNativeDeviceId:  use TelephonyManager as device Id: "
                                    + deviceId);
                    PreferenceStore.getInstance().putString("nativeDeviceId",
                            deviceId);
                    return deviceId;
                }
            }
            catch (SecurityException se)
            {
                KandyLog.logError("KandyDeviceInfo",
                        se.getLocalizedMessage());
            }

            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            try
            {
                // Ensure the ACCESS_WIFI_STATE permission has been assigned
                // correctly
                deviceId = wifiManager.getConnectionInfo().getMacAddress();
                // A MAC equal to this fixed address is treated like an empty one, so the code
                // falls through to the UUID.
                if (isNotEmpty(deviceId)
                        && !deviceId.equals("02:00:00:00:00:00"))
                {
                    KandyLog.logDebug("KandyDeviceInfo",
                            "getNativeDeviceId:  use WifiManager MAC address as device Id: "
                                    + deviceId);
                    PreferenceStore.getInstance().putString("nativeDeviceId",
                            deviceId);
                    return deviceId;
                }
            }
            catch (SecurityException se)
            {
                KandyLog.logError("KandyDeviceInfo",
                        se.getLocalizedMessage());
            }
        }
        // Last fallback: a random UUID, saved so the same value comes back from then on. For
        // example, a device below API 23 with neither permission gets one UUID on the first call
        // and reads it from preferences on every later call.
        String rndUUID = UUID.randomUUID().toString();
        KandyLog.logDebug("KandyDeviceInfo",
                "getNativeDeviceId: generate random UUID: " + rndUUID);

        PreferenceStore.getInstance().putString("nativeDeviceId", rndUUID);
        return rndUUID;
    }

    /**
     * Treats both null and a zero-length string as missing.
     */
    private static boolean isNotEmpty(final String text)
    {
        return !TextUtils.isEmpty(text);
    }
}
