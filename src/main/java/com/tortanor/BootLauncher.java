/*
 * On each broadcast it receives, starts CallService as a foreground service when autostart is on
 * and a user name is stored. It always flags the configuration for a forced fetch.
 */
package com.tortanor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;

public class BootLauncher extends BroadcastReceiver {
    
    
    public BootLauncher() {
    }

    @Override
    public void onReceive(@NonNull Context context, Intent intent) {
        
        // start the application only on autostart=true with stored credentials
        boolean autostart = context.getSharedPreferences("fringprefs", Context.MODE_PRIVATE).getBoolean("autostart", true);
        SharedPreferences startPrefs = context.getSharedPreferences("FringStart", Context.MODE_PRIVATE);
        String userName = startPrefs.getString("userName", "");
        boolean credentials=(userName != null && userName.length()!=0);
        LogManager.logger.warn("Boot launch: auto start = "+autostart + " Credentials="+credentials);

        if(autostart && credentials){
            Intent callServiceIntent = new Intent(context, CallService.class);
            KandyApplication.getInstance().startForegroundService(context, callServiceIntent);
        }

        // This flag is written on every broadcast, whether or not the service started. commit
        // writes synchronously before onReceive returns.
        SharedPreferences.Editor editor = startPrefs.edit();
        editor.putBoolean("xmlconf_force_fetch", true);
        editor.commit();
    }


}
