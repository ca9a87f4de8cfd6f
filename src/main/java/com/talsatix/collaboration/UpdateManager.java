/*
 * Handles a forced-update state kept in start preferences as a flag and a target version code.
 * showNotificationIfNeeded compares the installed version code with the stored one. If the app has
 * since been updated, it clears the flag; otherwise it shows a non-cancelable dialog. In that
 * dialog, Update opens the configured update URL, and Cancel disconnects the application.
 */
package com.talsatix.collaboration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;

/**
 * A class handling the update of app version the user is using.
 */
public final class UpdateManager {

    private static UpdateManager instance = null;

    /**
     * Lazily creates the single instance. The method is synchronized so that concurrent first
     * calls share one object.
     */
    public static synchronized UpdateManager getInstance()
    {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    private UpdateManager()
    {

    }

    /**
     * Show dialog if same version after an update command was received.
     * @param context
     * @return true if dialog necessary
     */
    public final boolean showNotificationIfNeeded(final @NonNull Context context)
    {
        boolean forceUpdate = KandyApplication.getInstance().getStartPreferences().getBoolean("force_update_state", false);
        if (forceUpdate)
        {
            final int currentVersion = getCurrentVersion();
            final int performVereion = KandyApplication.getInstance().getStartPreferences().getInt("force_update_version", 0);

            // With a stored version of 12, an installed version of 13 clears the flag and returns
            // false, while an installed version of 12 or lower shows the dialog.
            if (currentVersion > performVereion)
            {
                // app updated
                SharedPreferences.Editor editor = KandyApplication.getInstance().getStartPreferences().edit();
                editor.putBoolean("force_update_state",false);
                // commit writes synchronously, so the cleared flag is stored before the method
                // returns.
                editor.commit();

                return false;
            }

            final String updateLabel = context.getString(R.string.update_label);
            final String cancelLabel = context.getString(R.string.cancel_label);
            final String forcedUpgradeTitle = context.getString(R.string.forced_upgrade_title);
            final String forcedUpgradeMsg = context.getString(R.string.forced_upgrade_msg);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(forcedUpgradeTitle);
            // setCancelable(false) stops back-press and outside touches from dismissing the
            // dialog, leaving only the two buttons.
            builder.setMessage(forcedUpgradeMsg).setCancelable(false)
                    .setPositiveButton(updateLabel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        @NonNull DialogInterface dialog,
                                        int id) {
                                    // When no update URL is configured, pressing Update only logs
                                    // a message and starts no activity.
                                    if (TextUtils.isEmpty(FeatureConfig.getString("url_updateApp"))){
                                        LogManager.logger.debug("UpdateManager.showNotificationIfNeeded(...).new OnClickListener() {...}:onClick url update app is empty ");
                                    }
                                    else {

                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(FeatureConfig
                                                .getString("url_updateApp")));

                                        context.startActivity(intent);
                                    }
                                }
                            })
                    .setNegativeButton(cancelLabel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        @NonNull DialogInterface dialog,
                                        int id) {
                                    // Cancel disconnects the application and does not clear the
                                    // update flag.
                                    KandyApplication.getInstance().disconnectApplication(true);
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
            return  true;
        }
        return false;
    }

    /**
     * Returns the versionCode of the app's own package. It returns 0 if the package lookup fails,
     * and 0 never exceeds a stored version of 0 or more, so the dialog would still be shown.
     */
    private  static int getCurrentVersion()
    {
        int version = 0;
        try {
            version =KandyApplication.getInstance().getAppContext().getPackageManager().getPackageInfo(
                    KandyApplication.getInstance().getAppContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogManager.logger.error("UpdateManager:: getCurrentVersion : NameNotFoundException");
        }
        return version;
    }


}
