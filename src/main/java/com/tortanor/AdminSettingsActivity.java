/*
 * Lets an admin inspect and change startup settings on a preference screen stored in the
 * "FringStart" shared preferences file. onCreate inflates the screen, looks up each preference by
 * key into the fields, wires two change listeners and calls refreshPreferenceValues, which copies
 * the current FeatureConfig values into summaries and checkboxes. Choosing an environment
 * deactivates the user and refreshes the screen. Turning the connectivity monitor checkbox needs
 * the draw-over-other-apps permission. Without it the change is rejected, and on Android M and
 * later a dialog can open the system overlay settings, whose result returns to onActivityResult
 * under request code 1919.
 */
package com.tortanor;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

import com.talsatix.R;
import com.talsatix.ConnectionMonitor;
import com.talsatix.KandyApplication;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.talsatix.util.DatabaseExporter;

public class AdminSettingsActivity extends PreferenceActivity  implements Preference.OnPreferenceChangeListener {

    /**
     * These fields are filled by key in onCreate, and refreshPreferenceValues dereferences each
     * one. So every key must exist in R.xml.preferences with the matching preference type, or
     * onCreate fails with a null or a ClassCastException.
     */
    @Nullable ListPreference environmentPreference = null;
    @Nullable EditTextPreference domainApiSecretPreference = null;
    @Nullable EditTextPreference domainApiKeyPreference = null;
    @Nullable EditTextPreference hostUrlPreference = null;
    @Nullable EditTextPreference fringServicesUrlPreference = null;
    @Nullable EditTextPreference invitationPathPreference = null;
    @Nullable CheckBoxPreference logDuringCallsPreference = null;
    @Nullable CheckBoxPreference connectivityMonitorPreference = null;
    @Nullable CheckBoxPreference logsPreference = null;
    @Nullable EditTextPreference selfCareUrlPreference = null;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        LogManager.logger.debug("AdminSettingsActivity:onCreate: ");

        // bind the screen to the app start preferences, before its preferences are read

        PreferenceManager preferenceManager = getPreferenceManager();
        preferenceManager.setSharedPreferencesName("FringStart");
        addPreferencesFromResource(R.xml.preferences);
        this.environmentPreference = (ListPreference)preferenceManager.findPreference("configEnvironment");
        this.domainApiSecretPreference = (EditTextPreference)preferenceManager.findPreference("kandy_domain_api_secret");
        this.domainApiKeyPreference = (EditTextPreference)preferenceManager.findPreference("kandy_domain_api_key");
        this.hostUrlPreference = (EditTextPreference)preferenceManager.findPreference("kandy_host_url");
        this.fringServicesUrlPreference = (EditTextPreference)preferenceManager.findPreference("url_fring_services");
        this.invitationPathPreference = (EditTextPreference)preferenceManager.findPreference("url_invitation_path");
        this.logDuringCallsPreference = (CheckBoxPreference)preferenceManager.findPreference("featureEnable_log_during_calls");

        connectivityMonitorPreference = (CheckBoxPreference)preferenceManager.findPreference("featureEnable_connectivity_monitor");
        // This listener vetoes the checkbox change unless overlays can be drawn. Returning true
        // lets the framework store the new value; returning false leaves the checkbox as it was.
        connectivityMonitorPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                if(ConnectionMonitor.canDrawOverlays()){
                    return true;
                }

                // Below Android M no dialog is shown and the change is simply rejected.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    new AlertDialog.Builder(AdminSettingsActivity.this)
                            .setTitle(getString(R.string.app_name))
                            .setMessage(getString(R.string.missing_drawing_over_app_permission))
                            .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which){
                                    // Opens the overlay permission page for this package; request
                                    // code 1919 must match the check in onActivityResult.
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:" + getPackageName()));
                                    startActivityForResult(intent, 1919);
                                }
                            })
                            .setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which){
                                    // dismiss only
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                LogManager.logger.debug("AdminSettingsActivity:onActivityResult:  no permission");
                return false;
            }
        });

        this.logsPreference = (CheckBoxPreference)preferenceManager.findPreference("featureEnable_logs");
        this.selfCareUrlPreference = (EditTextPreference)preferenceManager.findPreference("url_self_care");

        // set the change listener and write the current values
        environmentPreference.setOnPreferenceChangeListener(this);
        refreshPreferenceValues();
        DatabaseExporter.getInstance().addExportPreference(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // newValue is the entry value picked in the ListPreference, a String, and it goes to
        // deactivateUser together with two false flags.
        String lastEnvironment = (String) newValue;

            KandyApplication.getInstance().getConnectionManager().deactivateUser(lastEnvironment, false, false);

        // This runs before the framework stores newValue, which it does only after this method
        // returns true. So the list value set here from FeatureConfig is then replaced by
        // newValue.
        refreshPreferenceValues();
        return true;
    }

    /**
     * Text preferences receive FeatureConfig values as summaries, the environment list also as its
     * selected value, and checkboxes as checked states. setResult(RESULT_OK) runs on every
     * refresh, so the caller receives RESULT_OK once onCreate has completed.
     */
    private void refreshPreferenceValues() {
        environmentPreference.setSummary(FeatureConfig.getString("configEnvironment"));
        environmentPreference.setValue(FeatureConfig.getString("configEnvironment"));
        domainApiSecretPreference.setSummary(FeatureConfig.getString("kandy_domain_api_secret"));
        domainApiKeyPreference.setSummary(FeatureConfig.getString("kandy_domain_api_key"));
        hostUrlPreference.setSummary(FeatureConfig.getString("kandy_host_url"));
        fringServicesUrlPreference.setSummary(FeatureConfig.getString("url_fring_services"));
        logDuringCallsPreference.setChecked(FeatureConfig.isLogDuringCalls());

        connectivityMonitorPreference.setChecked(FeatureConfig.isConnectivityMonitorEnabled());

        logsPreference.setChecked(FeatureConfig.isLogsEnabled());
        invitationPathPreference.setSummary(FeatureConfig.getString("url_invitation_path"));
        selfCareUrlPreference.setSummary(FeatureConfig.getString("url_self_care"));
        setResult(RESULT_OK);
    }

    @Override
    public void onResume() {
        LogManager.logger.debug("AdminSettingsActivity:onResume: ");
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // result of the draw-over-other-apps permission request
        if(requestCode == 1919){
            if(ConnectionMonitor.canDrawOverlays()){
                // setChecked does not invoke the change listener, so the veto is bypassed here. It
                // stores the inverse of FeatureConfig's current flag: for example, false becomes
                // checked.
                this.connectivityMonitorPreference.setChecked(! FeatureConfig.isConnectivityMonitorEnabled());
                return;
            }
            // The permission is still missing, so the checkbox is left unchanged.
            LogManager.logger.debug("AdminSettingsActivity:onActivityResult:  no permission");
        }

    }
}
