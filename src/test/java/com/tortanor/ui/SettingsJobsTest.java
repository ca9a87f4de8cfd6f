package com.tortanor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.ui.SettingsEntry;
import com.tortanor.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 53, 54, 39, 56 and 13 for one registered user (registration is slow): the settings screens
 * open from the home screen, Wi-Fi only is stored, and deactivating deletes the device at the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private static final String PHONE = "2025550144";

    @Test
    public void settingsScreensOpenWifiOnlyIsStoredAndDeactivateDeletesTheDevice() {
        AppHost host = AppHost.registerNewUser("US", PHONE);
        String user = PHONE + "@" + AppHost.backend().domain;
        assertEquals(1, AppHost.backend().devices(user));

        // 54, 39, 56: the notification, message and multi-party video settings screens open
        open(host, new Intent(host.top(), NotificationSettingsActivity.class), NotificationSettingsActivity.class);
        open(host, new Intent(host.top(), MessageSettingsActivity.class), MessageSettingsActivity.class);
        open(host, new Intent(host.top(), MultiPartiVideoCallSettingsActivity.class), MultiPartiVideoCallSettingsActivity.class);

        // The bundled configuration hides the Wi-Fi only and deactivate rows; the server's configuration shows them.
        AppHost.serverConfig("featureShow_wifiOnlySelect_v2", true, "featureShow_deactivate_in_settings_section", true);

        // 53: the main settings section, as the side menu opens it; Wi-Fi only toggles the stored choice
        MainSettingsActivity settings = open(host, new Intent(host.top(), MainSettingsActivity.class)
                .putExtra("more_settings_section", "more_settings_item"), MainSettingsActivity.class);
        android.content.SharedPreferences prefs = KandyApplication.getInstance().getStartPreferences();
        boolean cellular = prefs.getBoolean("UseCellularDataStatus", true);
        click(host, settings, BaseSettingsActivity.SettingItem.MORE_SETTINGS_WIFI_ONLY_SELECT);
        assertNotEquals(cellular, prefs.getBoolean("UseCellularDataStatus", cellular));

        // 13: deactivate, confirmed, removes this device at the backend
        click(host, settings, BaseSettingsActivity.SettingItem.MORE_SETTINGS_DEACTIVATE);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitUntil(() -> AppHost.backend().devices(user) == 0, 15000, "the device to be deleted");
    }

    private static <T extends Activity> T open(AppHost host, Intent intent, Class<T> type) {
        host.top().startActivity(intent);
        host.settle(500);
        T screen = host.waitFor(type, 5000);
        assertTrue(type.getSimpleName() + " finished", !screen.isFinishing());
        return screen;
    }

    /** Clicks the settings row of the given item as its user would. */
    private static void click(AppHost host, Activity settings, BaseSettingsActivity.SettingItem item) {
        ListView list = (ListView) settings.findViewById(R.id.lvSettings);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object entry = adapter.getItem(i);
            if (entry instanceof SettingsEntry && ((SettingsEntry) entry).getSettingItem() == item) {
                View row = adapter.getView(i, null, list);
                View line = row.findViewById(R.id.rel_more_line_layout);
                if (line != null && line.hasOnClickListeners()) {
                    line.performClick();
                } else {
                    row.performClick();
                }
                host.settle(300);
                return;
            }
        }
        throw new AssertionError(item + " is not listed");
    }
}
