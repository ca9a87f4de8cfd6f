/*
 * Keeps at most one Wi-Fi lock at a time in static fields, so acquiring always releases any lock
 * held before creating a new one.
 */
package com.talsatix.comm.messaging;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Class is used to obtain and to release a Wi-Fi lock
 *
 */
public final class WifiLockHolder {

    @Nullable
    private static WifiManager.WifiLock wifiLock = null;

    @Nullable
    private static WifiManager wifiManager = null;

    public static void acquireWifiLock(@NonNull final Context context) {
        // Releasing first means repeated calls replace the lock rather than holding several.
        releaseWifiLock();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock("exampleapplock");
        wifiLock.acquire();
    }

    public static void releaseWifiLock() {
        if (wifiLock != null) {
            // Only a held lock is released, and both references are cleared afterwards so a later
            // acquire starts fresh.
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
            wifiLock = null;
            wifiManager = null;
        }
    }
}
