/*
 * Reacts to a package broadcast that names this app's own package. It sets "upgrade_key" in the
 * start preferences and starts CallService with a connect request.
 */
package com.tortanor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;

public class OnUpgradeReceiver extends BroadcastReceiver {
    public OnUpgradeReceiver() {
    }

    @Override
    public void onReceive(@NonNull Context context, @Nullable Intent intent) {
        LogManager.logger.verbose("OnUpgradeReceiver:onReceive "+intent);
        if(intent == null){
            LogManager.logger.error("OnUpgradeReceiver:onReceive intent is null");
            return;
        }

        String name = null;
        Uri data = intent.getData();
        if( data == null){
            LogManager.logger.error("OnUpgradeReceiver:onReceive intent data is null");
            return;
        }

        // For a package: URI the scheme-specific part is the package name, so package:com.tortanor
        // gives com.tortanor; the comparison ignores case.
        name = data.getEncodedSchemeSpecificPart();
        LogManager.logger.verbose("OnUpgradeReceiver:onReceive package="+name);
        if( context.getPackageName().equalsIgnoreCase(name)) {

            LogManager.logger.verbose("OnUpgradeReceiver:onReceive saving to perfs and starting service.");
            SharedPreferences.Editor e = KandyApplication.getInstance().getStartPreferences().edit();
            e.putBoolean("upgrade_key", true);
            // commit writes synchronously, so the flag is stored before the service starts.
            e.commit();

            Intent callServiceIntent = new Intent(context, CallService.class);
            // The presence of this key makes CallService connect at startup even when
            // featuredisable_connectOnServiceStart is on.
            callServiceIntent.putExtra("CONNECT_TO_SERVER", true);
            KandyApplication.getInstance().startForegroundService(context, callServiceIntent);
        }
    }
}
