package com.tortanor.ui.settings;

import static com.tortanor.ui.settings.SettingsSteps.me;
import static com.tortanor.ui.settings.SettingsSteps.listed;
import static com.tortanor.ui.settings.SettingsSteps.settings;
import static com.tortanor.ui.settings.SettingsSteps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.helpers.FileHelper;
import com.talsatix.log.LogManager;
import com.tortanor.AppHost;
import com.tortanor.analytics.AnalyticsReceiver;
import com.tortanor.ui.AboutActivity;
import com.tortanor.ui.BaseSettingsActivity.SettingItem;
import com.tortanor.ui.MainSettingsActivity;
import com.tortanor.ui.SelfCareWebActivity;
import com.tortanor.ui.register.OnboardingSteps;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;

/**
 * For one registered user (registration is slow): the FAQ page loads,
 * About shows the version and opens the privacy page,
 * the location report reaches the backend and shows on the domain's locations page, the
 * configuration is pulled at start and its restart command restarts the app, analytics and crash
 * reporting are set up, the log is zipped and handed to a mail app, and the test call and message
 * reach the echo user.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {

    @Test
    public void pagesLocationConfigurationAnalyticsAndLogs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user allows what the app asks for (location, storage, ...).
        AppHost.otherApps = AppHost::userAllowsPermissions;
        // 62: a contact in the phone's address book, a user who reported where she is
        com.tortanor.call.CallSteps.phoneContact("Fay Near", "+1 " + located(51.5, -0.12).getJSONObject("user_data").getString("user_phone_number"));
        AppHost host = AppHost.registerNewUser("US", SettingsSteps.newPhone());

        // 66: the start set analytics up, its daily alarm a day after the phone started: that is
        // past, so it fired, and is set for a day later; the crash handler is installed
        boolean alarm = false;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent fires = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
            alarm |= fires != null && fires.getComponent() != null && AnalyticsReceiver.class.getName().equals(fires.getComponent().getClassName())
                    && a.triggerAtTime > android.os.SystemClock.elapsedRealtime();
        }
        assertTrue("no analytics alarm fired", alarm);
        assertEquals("com.talsatix.MemoryDumpExceptionHandler", Thread.getDefaultUncaughtExceptionHandler().getClass().getName());

        // 65: the backend offers a newer configuration; the app pulls it when it starts again (its call service starts)
        int version = KandyApplication.getInstance().getStartPreferences().getInt("configVersion", 0);
        AppHost.backend().appConfig.put("featureShow_help_faq_links_in_info", true);
        AppHost.backend().appConfig.put("url_faq", AppHost.backend().url() + "/faq");
        AppHost.backend().appConfig.put("url_privacy", AppHost.backend().url() + "/privacy");
        AppHost.backend().configVersion = version + 1;
        AppHost started = startAgain(host);
        started.waitUntil(() -> KandyApplication.getInstance().getStartPreferences().getInt("configVersion", 0) == version + 1, 10000, "the new configuration");
        // the same version again with other values is not applied
        AppHost.backend().appConfig.put("url_faq", "");
        AppHost app2 = startAgain(started);
        app2.settle(1500);
        assertEquals(AppHost.backend().url() + "/faq", KandyApplication.getInstance().getStartPreferences().getString("url_faq", null));

        // 58: Settings, Help: the FAQ page loads in the app's web screen
        MainSettingsActivity settings = settings(app2);
        tapRow(app2, settings, SettingItem.MORE_INFO_HELP);
        SelfCareWebActivity faq = app2.waitFor(SelfCareWebActivity.class, 5000);
        WebView page = (WebView) faq.findViewById(R.id.webview);
        app2.waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null, 5000, "the FAQ page");
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith(AppHost.backend().url() + "/faq"));
        faq.onBackPressed();
        app2.settle(500);

        // 58: Settings, About: the version and the sign-in light; the privacy
        // statement link opens its page in the browser
        tapRow(app2, settings, SettingItem.MORE_INFO_ABOUT);
        AboutActivity about = app2.waitFor(AboutActivity.class, 5000);
        OnboardingSteps.assertShown(about.findViewById(R.id.more_about_version));
        OnboardingSteps.assertShown(about.findViewById(R.id.more_about_login_status));
        OnboardingSteps.tap(app2, about, R.id.privacy_policy);
        assertTrue("the privacy page not opened", app2.outsideIntents.stream().anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())
                && (AppHost.backend().url() + "/privacy").equals(String.valueOf(i.getData()))));
        about.onBackPressed();
        app2.settle(500);

        // 58: Settings, Terms and conditions (its address from the configuration server): with the
        // in-app web view on, its page opens in the app's web screen, filling the screen below its title
        AppHost.serverConfig("feature_enable_use_app_webview_to_open_urls", true);
        app2.waitUntil(() -> com.talsatix.config.FeatureConfig.getBoolean2("feature_enable_use_app_webview_to_open_urls"), 10000, "the in-app web view on");
        tapRow(app2, settings, SettingItem.MORE_INFO_TERMS_AND_CONDITIONS);
        com.tortanor.ui.WebViewActivity terms = app2.waitFor(com.tortanor.ui.WebViewActivity.class, 5000);
        WebView termsPage = (WebView) terms.findViewById(R.id.webview);
        assertFalse("a second Terms of service strip under the bar", terms.findViewById(R.id.txtTitle).isShown());
        app2.waitUntil(() -> app2.page(termsPage) != null, 5000, "the terms page");
        assertTrue(shadowOf(termsPage).getLastLoadedUrl(), shadowOf(termsPage).getLastLoadedUrl().startsWith(AppHost.backend().url() + "/terms"));
        terms.onBackPressed();
        app2.settle(500);

        // 62: the server shows the location report setting; turned on, a report reaches the backend
        AppHost.serverConfig("featureShow_sendLocationtoServer_setting", true, "featureEnable_sendLocationtoServer", true,
                "featureShow_send_logs_in_settings", true, "featureShow_enable_logs_settings_section", true);
        settings.onBackPressed();
        app2.settle(300);
        settings = settings(app2);
        assertFalse("Help without its page", listed(settings, SettingItem.MORE_INFO_HELP)); // 58: url_faq is empty now
        tapRow(app2, settings, SettingItem.MORE_ADDONDS_ENABLE_LOCATION_REPORT);
        app2.leave(); // a report goes when the app comes to the front
        app2.comeBack();
        app2.waitUntil(() -> location(me()) != null, 10000, "the location report");
        assertEquals(AppHost.LATITUDE, location(me()).optDouble("latitude", location(me()).optDouble("lat")), 0.01);

        // 67: logs on, Send logs zips them into the app folder and hands the zip to a mail app
        // logs are on from the start, which had no storage here: off, then on again
        View logs = tapRow(app2, settings, SettingItem.MORE_ADDONDS_ENABLE_LOGS);
        assertFalse(com.talsatix.config.FeatureConfig.isLogsEnabled());
        assertFalse("the box reads checked", ((android.widget.CompoundButton) logs.findViewById(R.id.ivSettingsCheckBox)).isChecked());
        tapRow(app2, settings, SettingItem.MORE_ADDONDS_ENABLE_LOGS);
        confirm(app2);
        LogManager.info("SystemJobsTest: a line in the log");
        tapRow(app2, settings, SettingItem.MORE_ADDONS_SEND_LOG);
        confirm(app2);
        app2.waitUntil(() -> sent(app2) != null, 10000, "the log to be handed on");
        File zip = new File(FileHelper.getAppMainFolder(), sent(app2).getStringExtra(Intent.EXTRA_TEXT).replaceAll(".*/", ""));
        assertTrue(zip + " missing", zip.isFile() && zip.length() > 0);

        // 67: Diagnostics: Test call reaches the domain's echo user, who answers; Test message's
        // text comes back from it
        tapRow(app2, settings, SettingItem.MORE_SETTINGS_DIAGNOSTICS);
        tapRow(app2, settings, SettingItem.MORE_SETTINGS_TEST_CALL);
        app2.waitFor(com.tortanor.ui.AudioCallScreenActivity.class, 10000);
        app2.waitUntil(() -> KandyApplication.getInstance().getCallManager().getActiveCall() != null
                && KandyApplication.getInstance().getCallManager().getActiveCall().c() == com.ixroto.kandy.api.services.calls.KandyCallState.TALKING, 10000, "the echo's answer");
        com.tortanor.call.CallSteps.tap(app2, R.id.active_call_end_call_btn);
        app2.waitUntil(() -> app2.top() instanceof MainSettingsActivity, 10000, "the call screen to close");
        assertFalse("a message from the echo user before the test message", fromEcho(app));
        tapRow(app2, settings, SettingItem.MORE_SETTINGS_TEST_MESSAGE);
        confirm(app2);
        app2.waitUntil(() -> fromEcho(app), 10000, "the echo's reply");
        settings.onBackPressed();

        // 62: My profile's Location opens the domain's locations page (its address from the
        // configuration server), which answers the key the app sends on its shipped settings with
        // the reported locations of the user and the user's contacts; the bar shows the page's title
        com.tortanor.ui.UserInfoActivity profile = SettingsSteps.sideMenu(app2, R.id.info_navigation, com.tortanor.ui.UserInfoActivity.class);
        app2.settle(500);
        android.widget.ListView rows = (android.widget.ListView) profile.findViewById(R.id.menu_list);
        rows.setSelection(rows.getCount() - 1); // the user scrolls to the list's end, where Location is
        app2.settle(300);
        View location = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View title = rows.getChildAt(i).findViewById(R.id.user_profile_package_title_label);
            location = title != null && profile.getString(R.string.contact_quick_location).contentEquals(((android.widget.TextView) title).getText()) ? rows.getChildAt(i) : location;
        }
        assertTrue("no Location row in sight", location != null && com.tortanor.call.CallSteps.tap(app2, location));
        confirm(app2);
        com.talsatix.ui.FringersLocationActivity locations = app2.waitFor(com.talsatix.ui.FringersLocationActivity.class, 5000);
        WebView map = (WebView) locations.findViewById(R.id.locationWebView);
        // its bar shows its title and Up, the page below it
        android.support.v7.app.ActionBar bar = locations.getSupportActionBar();
        assertTrue("no action bar", bar != null && bar.isShowing());
        assertTrue("no Up", (bar.getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        java.util.ArrayList<View> titles = new java.util.ArrayList<>();
        locations.getWindow().getDecorView().findViewsWithText(titles, locations.getString(R.string.contacts_locations), View.FIND_VIEWS_WITH_TEXT);
        View title = titles.stream().filter(v -> v.isShown() && v.getHeight() > 0).findFirst().orElse(null);
        assertTrue("the title is not shown", title != null);
        String url = shadowOf(map).getLastLoadedUrl();
        assertTrue(url, url.startsWith(AppHost.backend().url() + "/locations?"));
        app2.waitUntil(() -> app2.page(map) != null, 5000, "the locations page");
        assertTrue(app2.page(map), app2.page(map).contains(AppHost.LATITUDE + ", " + AppHost.LONGITUDE)); // the phone's fix
        assertTrue("the contact's position", app2.page(map).contains("51.5, -0.12"));

        // 65: a configuration with the restart command asks to restart; after OK every screen
        // closes, and the app opens again at its start screen and connects
        AppHost.serverConfig("app_restartClient", true);
        app2.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && locations.getString(R.string.app_restart_required_dlg_title).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())),
                10000, "the restart question");
        int shown = app2.activities.size();
        confirm(app2);
        app2.waitUntil(() -> com.tortanor.ui.BaseKandyActivity.getHomeScreenActivity().isInstance(app2.top())
                && app2.activities.indexOf(app2.top()) >= shown, 15000, "the home screen after the restart");
        assertTrue("a screen stayed", app2.activities.subList(0, shown).stream().allMatch(android.app.Activity::isFinishing));
        assertTrue("no start screen", app2.activities.subList(shown, app2.activities.size()).stream().anyMatch(com.tortanor.ui.SplashActivity.class::isInstance));
        app2.waitUntil(() -> KandyApplication.getInstance().getApplicationState() == KandyApplication.ApplicationState.SESSION_CREATED
                && AppHost.backend().online(me()), 15000, "the session after the restart");
        assertNull("Signing in over the home screen", OnboardingSteps.shownDialog(R.string.splash_msg_login_title));
    }

    /** The user answers the dialog in front with its positive button. */
    private static void confirm(AppHost host) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no dialog", dialog != null && dialog.isShowing());
        OnboardingSteps.tap(host, dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The intent the app handed to a mail app (through the chooser), if any. */
    private static Intent sent(AppHost host) {
        for (Intent outside : host.outsideIntents) {
            if (Intent.ACTION_CHOOSER.equals(outside.getAction())) {
                return outside.getParcelableExtra(Intent.EXTRA_INTENT);
            }
        }
        return null;
    }

    /**
     * The user leaves the app, the phone ends its process, and the user starts it again from the
     * launcher: the call service the app starts is created anew.
     */
    private static AppHost startAgain(AppHost running) {
        running.leave();
        AppHost.endProcess();
        return AppHost.launch(1000);
    }

    /** Whether a notification shows a message from the domain's echo user. */
    private static boolean fromEcho(Application app) {
        return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
                .anyMatch(n -> app.getString(R.string.echo_call_user_id).equals(String.valueOf(n.extras.get(android.app.Notification.EXTRA_TITLE))));
    }

    /** Another user, who reports being at that place; returns its credentials. */
    private static JSONObject located(double latitude, double longitude) throws Exception {
        JSONObject user = com.tortanor.sdk.SdkSteps.otherPhone();
        com.tortanor.sdk.SdkSteps.rest("POST", "/v1.3/devices/location?key=" + user.getString("user_access_token"),
                new JSONObject().put("latitude", latitude).put("longitude", longitude).toString());
        return user;
    }

    private static JSONObject location(String user) {
        return state(user).optJSONObject("location");
    }

    private static JSONObject state(String user) {
        try {
            return AppHost.backend().state(user);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
