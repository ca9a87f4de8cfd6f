package com.tortanor.ui.settings;

import static com.tortanor.ui.settings.SettingsSteps.me;
import static com.tortanor.ui.settings.SettingsSteps.row;
import static com.tortanor.ui.settings.SettingsSteps.settings;
import static com.tortanor.ui.settings.SettingsSteps.shows;
import static com.tortanor.ui.settings.SettingsSteps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.tortanor.AdminSettingsActivity;
import com.tortanor.AppHost;
import com.tortanor.call.CallSteps;
import com.tortanor.ui.BaseSettingsActivity.SettingItem;
import com.tortanor.ui.BuddyListActivity;
import com.tortanor.ui.ConfigurationSettingsActivity;
import com.tortanor.ui.EditFontSizeActivity;
import com.tortanor.ui.InfoActivity;
import com.tortanor.ui.MainSettingsActivity;
import com.tortanor.ui.MessageSettingsActivity;
import com.tortanor.ui.NotificationSettingsActivity;
import com.tortanor.ui.UserProfileActivity;
import com.tortanor.ui.VideoTrimmingActivity;
import com.tortanor.ui.register.OnboardingSteps;
import com.tortanor.ui.register.UserSMSRegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * For one tester who
 * typed the debug code at registration: the settings list (its mobile data box on Wi-Fi and on
 * mobile data), the ringtone, the configuration and
 * admin screens, font size and video trimming, message settings, and deactivating the device and
 * registering it again (another user, whose locations page has the server's address).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Test
    public void settingsListRingtoneConfigurationAdminScreensAndDeactivate() throws Exception {
        // 55: a tester's build: the debug code typed in the number field opens the status screen
        OnboardingSteps.config("featureShow_debugMode", true);
        AppHost.otherApps = AppHost::userAllowsPermissions; // the user allows what the app asks for: its call service starts
        AppHost start = AppHost.launch(1000);
        UserSMSRegistrationActivity register = start.waitFor(UserSMSRegistrationActivity.class, 10000);
        OnboardingSteps.type(register, R.id.txtUserId, "*#22#");
        OnboardingSteps.tap(start, register, R.id.btnContinue);
        InfoActivity info = start.waitFor(InfoActivity.class, 5000);
        assertTrue("status rows", shows(info, "Environments") && shows(info, "Download Id"));
        info.onBackPressed();
        start.leave();
        String phone = SettingsSteps.newPhone();
        AppHost host = AppHost.registerNewUser("US", phone);
        String user = me();

        // 53: the settings list shows its rows by title; the mobile data box toggles the stored
        // choice, and is ticked while mobile data is used
        MainSettingsActivity settings = settings(host);
        for (SettingItem item : new SettingItem[]{SettingItem.MORE_SETTINGS_NOTIFICATION, SettingItem.MORE_ADDONS_ADMIN_SETTINGS,
                SettingItem.MORE_SETTINGS_CONFIGURATION, SettingItem.MORE_SETTINGS_WIFI_ONLY_SELECT}) {
            row(host, settings, item);
        }
        SharedPreferences prefs = KandyApplication.getInstance().getStartPreferences();
        boolean cellular = prefs.getBoolean("UseCellularDataStatus", true);
        tapRow(host, settings, SettingItem.MORE_SETTINGS_WIFI_ONLY_SELECT);
        assertNotEquals(cellular, prefs.getBoolean("UseCellularDataStatus", cellular));
        View box = row(host, settings, SettingItem.MORE_SETTINGS_WIFI_ONLY_SELECT);
        assertEquals(!cellular, ((CompoundButton) box.findViewById(R.id.ivSettingsCheckBox)).isChecked());
        // ticked back on Wi-Fi (each change runs the app's connection test, the phone's ping), the
        // app keeps its session and finds the network
        tapRow(host, settings, SettingItem.MORE_SETTINGS_WIFI_ONLY_SELECT);
        assertEquals(cellular, prefs.getBoolean("UseCellularDataStatus", !cellular));
        host.settle(1000);
        assertEquals(KandyApplication.ApplicationState.SESSION_CREATED, KandyApplication.getInstance().getApplicationState());
        assertTrue("the network is not found", KandyApplication.getInstance().getConnectionManager().isNetworkAvailable());
        // 1 and 53 on mobile data: the phone's connections break as it moves, and the app connects
        // again; the box unticked takes it off the network, ticked again brings its session back
        assertTrue("mobile data not used", cellular);
        host.network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        awaitSession(host, user, "the session on mobile data");
        tapRow(host, settings, SettingItem.MORE_SETTINGS_WIFI_ONLY_SELECT);
        assertFalse(((CompoundButton) row(host, settings, SettingItem.MORE_SETTINGS_WIFI_ONLY_SELECT).findViewById(R.id.ivSettingsCheckBox)).isChecked());
        host.settle(3000);
        assertEquals(KandyApplication.ApplicationState.DISCONNECTED_FORCE, KandyApplication.getInstance().getApplicationState());
        assertFalse("the server sees the user online", AppHost.backend().online(user));
        // still unticked, the app is off the network until the phone is back on Wi-Fi
        host.network(ConnectivityManager.TYPE_WIFI, 0);
        awaitSession(host, user, "the session back on Wi-Fi");
        // still unticked, a move from Wi-Fi to mobile data takes it off the network: its events
        // socket stays closed (no text arrives live) until mobile data is allowed again
        host.network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        host.waitUntil(() -> KandyApplication.getInstance().getApplicationState() == KandyApplication.ApplicationState.DISCONNECTED_FORCE,
                5000, "DISCONNECTED_FORCE");
        host.settle(3000);
        assertFalse("the server sees the user online", AppHost.backend().online(user));
        tapRow(host, settings, SettingItem.MORE_SETTINGS_WIFI_ONLY_SELECT);
        awaitSession(host, user, "the session with mobile data allowed again");

        // 54: the ringtone picker's choice (the phone's first ringtone) becomes the message sound,
        // shown by its title; a cancelled pick keeps it
        Uri tone;
        String title;
        try (Cursor first = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE}, MediaStore.Audio.Media.IS_RINGTONE + " = 1", null, "title")) {
            first.moveToFirst();
            tone = ContentUris.withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, first.getLong(0));
            title = first.getString(1);
        }
        boolean[] cancel = {false};
        host.otherApps = intent -> RingtoneManager.ACTION_RINGTONE_PICKER.equals(intent.getAction())
                ? new Instrumentation.ActivityResult(cancel[0] ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone)) : null;
        tapRow(host, settings, SettingItem.MORE_SETTINGS_NOTIFICATION);
        NotificationSettingsActivity notifications = host.waitFor(NotificationSettingsActivity.class, 5000);
        tapRow(host, notifications, SettingItem.MORE_SETTINGS_NOTIFICATION_CONVERSATION_RINGTONE);
        host.settle(500);
        assertEquals(tone.toString(), prefs.getString("key_ringtone_path", null));
        assertEquals(title, description(host, notifications, SettingItem.MORE_SETTINGS_NOTIFICATION_CONVERSATION_RINGTONE));
        prefs.edit().remove("key_ringtone_path").commit();
        cancel[0] = true;
        tapRow(host, notifications, SettingItem.MORE_SETTINGS_NOTIFICATION_CONVERSATION_RINGTONE);
        host.settle(500);
        assertEquals(null, prefs.getString("key_ringtone_path", null));
        notifications.onBackPressed();
        host.settle(300);

        // 55: Configuration edits a text and a number parameter; an empty value saves nothing
        tapRow(host, settings, SettingItem.MORE_SETTINGS_CONFIGURATION);
        ConfigurationSettingsActivity configuration = host.waitFor(ConfigurationSettingsActivity.class, 5000);
        assertEquals(configuration.getString(R.string.more_addons_configuration), configuration.getTitle().toString()); // the screen's label
        editParam(host, configuration, "email_send_logs", "help@standin.test");
        assertEquals("help@standin.test", FeatureConfig.getString("email_send_logs"));
        editParam(host, configuration, "nextConfigurationSyncInSeconds", "1234");
        assertEquals(1234, FeatureConfig.getInt("nextConfigurationSyncInSeconds"));
        editParam(host, configuration, "email_send_logs", "");
        assertEquals("help@standin.test", FeatureConfig.getString("email_send_logs"));
        configuration.onBackPressed();
        host.settle(300);

        // 57, 61: Admin settings open the font size screen, whose bar resizes a sample text,
        // and the video trimming screen with its strip of frames
        tapRow(host, settings, SettingItem.MORE_ADDONS_ADMIN_SETTINGS);
        AdminSettingsActivity admin = host.waitFor(AdminSettingsActivity.class, 5000);
        tapPreference(host, admin, "admin_font_size");
        EditFontSizeActivity fontSize = host.waitFor(EditFontSizeActivity.class, 5000);
        ((SeekBar) fontSize.findViewById(R.id.editTextSizeSeekBar)).setProgress(10);
        TextView sample = (TextView) fontSize.findViewById(R.id.sampleTextView);
        assertEquals(26 * fontSize.getResources().getDisplayMetrics().scaledDensity, sample.getTextSize(), 0.01f);
        fontSize.onBackPressed();
        host.settle(300);
        tapPreference(host, admin, "admin_video_trimming");
        VideoTrimmingActivity trimming = host.waitFor(VideoTrimmingActivity.class, 5000);
        host.settle(500);
        assertTrue("no frames", ((LinearLayout) trimming.findViewById(R.id.videoTrimmingSeekBarImages)).getChildCount() > 1);
        trimming.onBackPressed();
        host.settle(300);
        admin.onBackPressed();
        host.settle(300);

        // 39: message settings open from the list; with nothing stored, both download media on Wi-Fi only
        assertEquals(settings.getString(R.string.message_settings_media_wifi), ((TextView) row(host, settings, SettingItem.MORE_SETTINGS_MESSAGE).findViewById(R.id.tvSettingTitle)).getText().toString());
        tapRow(host, settings, SettingItem.MORE_SETTINGS_MESSAGE);
        MessageSettingsActivity messages = host.waitFor(MessageSettingsActivity.class, 5000);
        assertTrue("Wi-Fi only not picked", ((CompoundButton) messages.findViewById(R.id.mediaWifi)).isChecked());
        SeekBar size = (SeekBar) messages.findViewById(R.id.editTextSizeSeekBar);
        int stored = size.getProgress();
        size.setProgress(size.getMax());
        host.settle(300);
        messages.onBackPressed();
        host.settle(300);

        // 13: with the server's list footer on, the settings list ends in Deactivate account;
        // confirmed, it removes this device at the backend
        assertEquals(1, AppHost.backend().devices(user));
        AppHost.serverConfig("feature_show_user_profile_list_action_footer", true);
        host.waitUntil(() -> FeatureConfig.getBoolean2("feature_show_user_profile_list_action_footer"), 10000, "the footer's configuration");
        settings.onBackPressed();
        host.settle(300);
        MainSettingsActivity listed = settings(host);
        ListView list = (ListView) listed.findViewById(R.id.lvSettings);
        list.setSelection(list.getCount() - 1); // the user scrolls to the list's end
        host.settle(300);
        OnboardingSteps.tap(host, listed, R.id.user_profile_footer_action_button);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        OnboardingSteps.tap(host, confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        host.waitUntil(() -> AppHost.backend().devices(user) == 0, 15000, "the device to be deleted");
        // the screens close and registration shows; started again from the launcher, the app
        // registers another user on this phone, as a fresh install does: the new user's text size
        // is the configuration's, not the old user's
        host.waitFor(UserSMSRegistrationActivity.class, 10000);
        assertTrue("a screen of the deactivated user is left", host.activities.stream().allMatch(a -> a.isDestroyed() || a == host.top()));
        host.leave();
        AppHost.otherApps = AppHost::userAllowsPermissions;
        AppHost again = AppHost.registerNewUser("US", SettingsSteps.newPhone());
        assertEquals(1, AppHost.backend().devices(me()));
        tapRow(again, settings(again), SettingItem.MORE_SETTINGS_MESSAGE);
        assertEquals(stored, ((SeekBar) again.waitFor(MessageSettingsActivity.class, 5000).findViewById(R.id.editTextSizeSeekBar)).getProgress());
        again.top().onBackPressed();
        again.settle(300);
        // 62 for the new user: the call service ran on through the Deactivate, and the new user's
        // session gets the server's configuration as a first start does: the locations page's
        // address is the server's (SystemJobsTest walks My profile's Location to it)
        again.waitUntil(() -> (AppHost.backend().url() + "/locations").equals(FeatureConfig.getString("feature_locationServiceURL")), 10000, "the server's configuration");
        // 15: the new user's contacts list the old account from the domain's directory; it gave no
        // name, so its row and its Contact info show its user id
        again.top().onBackPressed(); // back from the settings list
        again.settle(300);
        String oldId = user.substring(0, user.indexOf('@'));
        CallSteps.tapRow(again, again.waitFor(BuddyListActivity.class, 5000), oldId);
        assertTrue("the old account's name", shows(again.waitFor(UserProfileActivity.class, 5000), oldId));
    }

    /** Waits until the app has its session and the server sees the user online. */
    private static void awaitSession(AppHost host, String user, String what) {
        host.waitUntil(() -> KandyApplication.getInstance().getApplicationState() == KandyApplication.ApplicationState.SESSION_CREATED
                && AppHost.backend().online(user), 15000, what);
    }

    /** The description line of the item's row. */
    private static String description(AppHost host, Activity screen, SettingItem item) {
        return ((TextView) row(host, screen, item).findViewById(R.id.tvSettingDesc)).getText().toString();
    }

    /** Taps the parameter's row, types the value in its dialog and presses OK. */
    private static void editParam(AppHost host, ConfigurationSettingsActivity screen, String key, String value) {
        ListView list = (ListView) screen.findViewById(R.id.lvSettings);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((com.talsatix.ui.SettingsEntry) adapter.getItem(i)).getKey())) {
                assertTrue(key + " not in sight", CallSteps.tap(host, CallSteps.rowAt(host, list, i)));
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                ((EditText) dialog.findViewById(R.id.configuration_value)).setText(value);
                OnboardingSteps.tap(host, dialog.getButton(DialogInterface.BUTTON_POSITIVE));
                host.settle(300);
                return;
            }
        }
        throw new AssertionError(key + " is not listed");
    }

    /** Taps the preference with that key on a preference screen. */
    private static void tapPreference(AppHost host, Activity screen, String key) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(CallSteps.rowAt(host, list, i), i, i);
                host.settle(300);
                return;
            }
        }
        throw new AssertionError(key + " is not listed");
    }
}
