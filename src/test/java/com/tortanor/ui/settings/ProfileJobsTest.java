package com.tortanor.ui.settings;

import static com.tortanor.ui.settings.SettingsSteps.me;
import static com.tortanor.ui.settings.SettingsSteps.settings;
import static com.tortanor.ui.settings.SettingsSteps.shows;
import static com.tortanor.ui.settings.SettingsSteps.sideMenu;
import static com.tortanor.ui.settings.SettingsSteps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ImageView;
import android.webkit.WebView;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.comm.subscription.CommLookup;
import com.tortanor.AppHost;
import com.tortanor.call.CallSteps;
import com.tortanor.call.Phone;
import com.tortanor.sdk.SdkSteps;
import com.tortanor.ui.register.OnboardingSteps;
import com.tortanor.ui.AudioCallScreenActivity;
import com.tortanor.ui.BaseSettingsActivity.SettingItem;
import com.tortanor.ui.BuddyListActivity;
import com.tortanor.ui.MainSettingsActivity;
import com.tortanor.ui.MyProfileActivity;
import com.tortanor.ui.SelfCareWebActivity;
import com.tortanor.ui.UserInfoActivity;
import com.tortanor.ui.UserProfileActivity;
import com.tortanor.ui.WebSessionActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * For one registered user (registration is slow): the profile menu with its
 * credit, the name and picture (chosen, or taken with the camera) saved at the backend, a second
 * device blocked from its menu, another user of the domain made an admin and his phone blocked and
 * deactivated from the admin settings, the self-care page with the credit, the web sessions signed
 * out, a contact's last seen, a call to one of the user's numbers (DIDs) and a number given to a contact.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @Test
    public void profileWebSessionsCreditAndLastSeen() throws Exception {
        String phone = SettingsSteps.newPhone();
        // the phone's address book: a user of the service who has not used it yet, and someone who does not use the app
        JSONObject other = SdkSteps.otherPhone();
        CallSteps.phoneContact("Cy Lee", "+1 " + other.getJSONObject("user_data").getString("user_phone_number"));
        CallSteps.phoneContact("Di Ames", "+1 203-555-0177");
        AppHost.otherApps = AppHost::userAllowsPermissions; // the user allows what the app asks for (the phone's contacts)
        AppHost host = AppHost.registerNewUser("US", phone);
        // a user of the domain, in its directory, who joins after the user's home screen fetched it
        JSONObject bo = SdkSteps.otherPhone();
        String boId = bo.getString("full_user_id");
        service("POST", "devices/profile/full", boId, bo.getString("user_password"), "native_device_id=" + bo.getString("device_id") + "&user_name=Bo&device_name=Phone");
        secondDevice(phone, "Tablet");
        // another user of the domain, signed in on two devices
        JSONObject eve = SdkSteps.otherPhone();
        String eveId = eve.getString("full_user_id");
        String evePhone = eve.getJSONObject("user_data").getString("user_phone_number");
        service("POST", "devices/profile/full", eveId, eve.getString("user_password"), "native_device_id=" + eve.getString("device_id") + "&user_name=Eve&device_name=Eve0");
        secondDevice(evePhone, "Eve1");
        // the user syncs the address book from Settings, which fetches the domain's directory again
        MainSettingsActivity syncing = settings(host);
        tapRow(host, syncing, SettingItem.MORE_SETTINGS_SYNC_AB);
        host.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000, "the address book synced");
        syncing.onBackPressed();
        host.settle(300);

        // 51, 64: the side menu's My profile lists the user's rows, the credit among them
        UserInfoActivity profile = sideMenu(host, R.id.info_navigation, UserInfoActivity.class);
        ListView rows = (ListView) profile.findViewById(R.id.menu_list);
        assertTrue("profile menu is empty", rows.getAdapter().getCount() > 0 && rows.getHeight() > 0);
        assertTrue("no credit row", shows(profile, profile.getString(R.string.more_user_credits)) && shows(profile, "0.00"));
        String credit = text(profile, R.id.menu_item_my_balance);
        assertTrue("no credit shown", !credit.trim().isEmpty());
        assertTrue("a dialog covers My profile", ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        // 51: the bar's Edit opens the menu in edit mode, where the picture offers its change; Cancel leaves it
        com.tortanor.call.CallSteps.menuEntry(host, R.id.action_edit);
        host.waitUntil(() -> host.top() != profile && host.top() instanceof UserInfoActivity, 5000, "the menu in edit mode");
        OnboardingSteps.assertShown(host.top().findViewById(R.id.user_menu_change_image_icon));
        OnboardingSteps.tap(host, host.top(), R.id.menu_item_main_icon);
        AlertDialog change = OnboardingSteps.shownDialog(R.string.change_profile_image_title);
        assertTrue("no picture choices", change != null);
        OnboardingSteps.tap(host, change.getButton(AlertDialog.BUTTON_NEGATIVE));
        com.tortanor.call.CallSteps.menuEntry(host, R.id.action_cancel);
        host.waitUntil(() -> host.top() == profile, 5000, "the menu back from edit mode");

        // 51: the device name's row renames this device at the backend; the user's name stays
        String firstName = state(me()).optString("firstName"), device = KandyApplication.getInstance().getStartPreferences().getString("device_name", android.os.Build.MODEL);
        View deviceRow = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (device.equals(text(rows.getChildAt(i), R.id.menu_item_main_text))) deviceRow = rows.getChildAt(i);
        }
        assertTrue("no device name row in sight", deviceRow != null && CallSteps.tap(host, deviceRow));
        AlertDialog naming = OnboardingSteps.shownDialog(R.string.more_user_device_name);
        assertTrue("no device name dialog", naming != null);
        View field = ((android.view.ViewGroup) naming.findViewById(android.R.id.custom)).getChildAt(0);
        assertTrue("no device name field", field.isShown());
        ((TextView) field).setText("Quarry Lane handset");
        OnboardingSteps.tap(host, naming.getButton(AlertDialog.BUTTON_POSITIVE));
        host.waitUntil(() -> shows(profile, "Quarry Lane handset"), 10000, "the new device name shown");
        org.json.JSONArray mine = profile().getJSONArray("devices");
        for (int i = 0; i < mine.length(); i++) { // this phone has the name, the tablet keeps its own
            assertEquals(mine.getJSONObject(i).toString(), mine.getJSONObject(i).getString("device_id").equals("tablet-" + phone) ? "Tablet" : "Quarry Lane handset", mine.getJSONObject(i).getString("device_name"));
        }
        assertEquals("the user's name", firstName, state(me()).optString("firstName"));

        // 51: the header's edit opens the profile screen; an empty device name is refused, a name is saved
        OnboardingSteps.tap(host, CallSteps.rowAt(host, rows, 0).findViewById(R.id.menu_item_edit));
        host.settle(500);
        MyProfileActivity editor = host.waitFor(MyProfileActivity.class, 5000);
        host.waitUntil(() -> text(editor, R.id.edit_device_name_edit_text).length() > 0, 5000, "the profile to load");
        com.tortanor.call.CallSteps.menuEntry(host, R.id.action_edit); // edit
        OnboardingSteps.type(editor, R.id.edit_device_name_edit_text, "");
        com.tortanor.call.CallSteps.menuEntry(host, R.id.action_done); // save
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no error for the empty device name", refused != null && refused.isShowing());
        OnboardingSteps.tap(host, refused.getButton(AlertDialog.BUTTON_POSITIVE));
        OnboardingSteps.type(editor, R.id.edit_device_name_edit_text, "Work phone");
        OnboardingSteps.type(editor, R.id.nameEditText, "Ann Settings");
        com.tortanor.call.CallSteps.menuEntry(host, R.id.action_done); // save
        host.waitUntil(() -> "Ann Settings".equals(state(me()).optString("firstName")), 10000, "the name at the backend");
        host.waitUntil(() -> "Ann Settings".equals(text(editor, R.id.user_name_text)), 5000, "the saved name shown");
        // the view mode shows the device name under its label
        assertTrue("the device name", editor.findViewById(R.id.device_name_title_text).isShown() && !editor.findViewById(R.id.edit_device_name_edit_text).isShown());

        // 51: a picture chosen in the phone's gallery and cropped there shows, and is kept at the
        // backend
        Bitmap cropped = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(0xff22aa44);
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "me.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        java.util.function.Function<Intent, Instrumentation.ActivityResult> gallery = intent -> { // the app asks through the phone's chooser: its gallery, then its crop app (the phone's)
            Intent asked = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            return asked != null && Intent.ACTION_PICK.equals(asked.getAction())
                    ? new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo))) : null;
        };
        AppHost.otherApps = gallery;
        com.tortanor.call.CallSteps.menuEntry(host, R.id.action_edit); // edit: Change picture shows on the picture
        OnboardingSteps.tap(host, editor, R.id.choose_profile_image_button);
        com.tortanor.call.CallSteps.tapRow(host, ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), editor.getString(R.string.choose_photo_from_library));
        host.waitUntil(() -> profile().optJSONObject("user").optString("image").length() > 0, 10000, "the picture at the backend");
        ImageView picture = (ImageView) editor.findViewById(R.id.profileImageView);
        assertTrue("the picture shown", picture.isShown() && picture.getHeight() > 0 && picture.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0) == 0xff22aa44);

        // 51: Take photo: the user allows the camera, the phone's camera writes the photo of what
        // it sees where the app asked, and the crop of it shows and is kept at the backend
        String chosen = profile().optJSONObject("user").optString("image");
        Bitmap taken = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        taken.eraseColor(0xff2244aa);
        AppHost.cameraSees(taken);
        AppHost.otherApps = AppHost::userAllowsPermissions;
        host.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000, "the saved picture's profile"); // its spinner gone
        com.tortanor.call.CallSteps.menuEntry(host, R.id.action_edit); // edit
        OnboardingSteps.tap(host, editor, R.id.choose_profile_image_button);
        com.tortanor.call.CallSteps.tapRow(host, ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), editor.getString(R.string.take_photo));
        host.waitUntil(() -> !chosen.equals(profile().optJSONObject("user").optString("image")), 10000, "the photo at the backend");
        int shown = ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0); // a JPEG's: near the colour seen
        assertTrue("the photo shown: " + Integer.toHexString(shown), CallSteps.near(shown, 0xff2244aa));

        // 52: the profile's devices list the user's tablet; its options menu blocks it at the backend
        OnboardingSteps.tap(host, editor, R.id.device_list_settings_layout);
        ListView devices = (ListView) editor.findViewById(R.id.profile_device_activity_device_listview);
        host.waitUntil(() -> devices.isShown() && shows(editor, "Tablet"), 5000, "the tablet listed");
        OnboardingSteps.tap(host, row(devices, "Tablet").findViewById(R.id.ivOptions));
        choosePopup(host, editor.getString(R.string.device_settings_activity_menu_block));
        host.waitUntil(() -> !device(profile(), "tablet-" + phone).optBoolean("device_receive_group_calls", true), 10000, "the tablet blocked at the backend");
        editor.onBackPressed();
        host.settle(300);
        editor.onBackPressed();
        host.settle(300);

        // 51: in the profile menu's edit mode a photo taken (the camera app asked for no file), then
        // a gallery picture: after Done each shows in the menu, and another user downloads it whole
        Bitmap seen = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        seen.eraseColor(0xffaa4422);
        AppHost.cameraSees(seen);
        AppHost.otherApps = gallery;
        for (int choice : new int[]{1, 0}) { // Take photo, Choose from gallery
            Bitmap expected = choice == 1 ? seen : cropped;
            CallSteps.menuEntry(host, R.id.action_edit);
            host.waitUntil(() -> host.top() != profile && host.top() instanceof UserInfoActivity, 30000, "the menu in edit mode");
            Activity editing = host.top();
            OnboardingSteps.tap(host, editing, R.id.menu_item_main_icon);
            CallSteps.tapRow(host, OnboardingSteps.shownDialog(R.string.change_profile_image_title).getWindow().getDecorView(),
                    editing.getString(choice == 1 ? R.string.take_photo : R.string.choose_photo_from_library));
            host.waitUntil(() -> CallSteps.near(avatar(editing), expected.getPixel(0, 0)), 30000, "the new picture in edit mode");
            CallSteps.menuEntry(host, R.id.action_done);
            host.waitUntil(() -> host.top() == profile && CallSteps.near(avatar(profile), expected.getPixel(0, 0)), 30000, "the new picture in the menu");
            Bitmap[] got = {null};
            String token = bo.getString("user_access_token"); // Bo, of the domain
            host.waitUntil(() -> (got[0] = picture(token)) != null && got[0].getWidth() == expected.getWidth()
                    && CallSteps.near(got[0].getPixel(0, 0), expected.getPixel(0, 0)), 30000, "the whole picture at the server");
        }

        // 52: an admin's screen lists the domain's users with their devices; from the menu of Bo's
        // phone Bo is made an admin, then the phone is blocked (its row says so) and deactivated
        service("POST", "groups/admin", me(), KandyApplication.getInstance().getPassword(), "groupId=" + me() + "&dstUser=" + me()); // the domain's admin
        OnboardingSteps.tap(host, rows.getChildAt(0).findViewById(R.id.menu_item_edit));
        MyProfileActivity admin = host.waitFor(MyProfileActivity.class, 5000);
        // 52: the admin deactivates Eve's first device; the row that then shows her second one
        // blocks that one from its menu, not the device the row showed before
        adminOpensUser(host, admin, "Eve");
        ListView eveDevices = (ListView) admin.findViewById(R.id.profile_device_activity_device_listview);
        host.waitUntil(() -> eveDevices.isShown() && shows(admin, "Eve0"), 5000, "Eve's devices listed");
        OnboardingSteps.tap(host, row(eveDevices, "Eve0").findViewById(R.id.ivOptions));
        choosePopup(host, admin.getString(R.string.deactivate_ok_label));
        OnboardingSteps.tap(host, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        host.waitUntil(() -> AppHost.backend().devices(eveId) == 1 && row(eveDevices, "Eve0") == null && row(eveDevices, "Eve1") != null, 10000, "Eve0 deactivated");
        OnboardingSteps.tap(host, row(eveDevices, "Eve1").findViewById(R.id.ivOptions));
        choosePopup(host, admin.getString(R.string.device_settings_activity_menu_block));
        host.waitUntil(() -> !device(profileOf(eve), "tablet-" + evePhone).optBoolean("device_receive_group_calls", true), 10000, "Eve1 blocked at the backend");
        admin.onBackPressed();
        host.settle(300);
        admin.onBackPressed();
        host.settle(300);
        for (int step = 0; step < 2; step++) { // Make admin, then Block and Deactivate, each from the admin settings' list of users
            String boName = adminOpensUser(host, admin, "Bo");
            ListView boDevices = (ListView) admin.findViewById(R.id.profile_device_activity_device_listview);
            host.waitUntil(() -> boDevices.isShown() && shows(admin, "Phone"), 5000, "Bo's phone listed");
            if (step == 1) {
                OnboardingSteps.tap(host, row(boDevices, "Phone").findViewById(R.id.ivOptions));
                choosePopup(host, admin.getString(R.string.device_settings_activity_menu_block));
                host.waitUntil(() -> row(boDevices, "Phone") != null && row(boDevices, "Phone").findViewById(R.id.tvBlocked).isShown(), 10000, "Bo's phone shown blocked");
            }
            OnboardingSteps.tap(host, row(boDevices, "Phone").findViewById(R.id.ivOptions));
            choosePopup(host, step == 0 ? admin.getString(R.string.device_settings_activity_menu_admin, boName) : admin.getString(R.string.deactivate_ok_label));
            OnboardingSteps.tap(host, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
            host.settle(1000);
        }
        host.waitUntil(() -> AppHost.backend().devices(boId) == 0, 10000, "Bo's phone deactivated");
        assertTrue("Bo made an admin", service("GET", "devices/profile/full", boId, bo.getString("user_password"), "")
                .getJSONArray("profiles").getJSONObject(0).getJSONObject("user").getBoolean("user_group_admin"));
        admin.onBackPressed();
        host.settle(300);
        admin.onBackPressed();
        host.settle(300);
        admin.onBackPressed();
        host.settle(300);
        profile.onBackPressed();
        host.settle(300);

        // 52: the same user signed in on the web: Settings, Web sessions lists it by its browser; Sign out of all empties the list
        JSONObject web = SdkSteps.rest("GET", "/v1.3/api_wrappers/login/user?key=" + domainToken() + "&user_id=" + me()
                + "&user_password=" + KandyApplication.getInstance().getPassword() + "&device_name=Firefox&device_os_version=Linux", null);
        MainSettingsActivity settings = settings(host);
        // 64: Settings, My account: the self-care page shows the credit My profile showed
        tapRow(host, settings, SettingItem.MORE_MY_ACCOUNT_MY_ACCOUNT);
        SelfCareWebActivity account = host.waitFor(SelfCareWebActivity.class, 5000);
        WebView page = (WebView) account.findViewById(R.id.webview);
        host.waitUntil(() -> host.page(page) != null, 10000, "the self-care page");
        assertTrue(host.page(page), host.page(page).contains(credit));
        account.onBackPressed();
        host.settle(300);
        tapRow(host, settings, SettingItem.MORE_INFO_WEB);
        WebSessionActivity sessions = host.waitFor(WebSessionActivity.class, 5000);
        RecyclerView list = (RecyclerView) sessions.findViewById(R.id.rv_web_session_list);
        host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, 5000, "the web session");
        assertTrue("the session's sign-in time", shows(sessions, "Signed in on"));
        assertTrue("the session's browser", shows(sessions, "Firefox (Linux)"));
        OnboardingSteps.tap(host, sessions, R.id.tv_logout_all);
        host.waitUntil(() -> sessions.findViewById(R.id.tv_empty_view).isShown(), 5000, "no web session left");
        assertEquals(2, AppHost.backend().devices(me())); // the phone and the tablet
        assertTrue(web.length() > 0);
        sessions.onBackPressed();
        host.settle(300);
        settings.onBackPressed();
        host.settle(300);

        // 63: a contact's info shows when the contact was last seen
        UserProfileActivity info = contactInfo(host, "Cy Lee");
        host.settle(1500);
        assertEquals("never online, no last seen", "", text(info, R.id.lastSeenTextView));
        info.onBackPressed();
        SdkSteps.rest("GET", "/v1.3/users/devices?key=" + other.getString("user_access_token"), null); // the contact uses the service
        UserProfileActivity again = contactInfo(host, "Cy Lee");
        host.waitUntil(() -> text(again, R.id.lastSeenTextView).length() > 0, 10000, "the last seen line");
        again.onBackPressed();

        // 64: the user has two numbers (DIDs) and the domain gives contacts numbers; the next
        // session (the phone off the network and back) loads the user's numbers
        AppHost.backend().setBilling(me(), new JSONObject("{\"credit\":0,\"currency\":\"USD\",\"packages\":[],\"dids\":[\"12035550190\",\"12035550191\"],"
                + "\"didData\":{\"12035550190\":{\"metadata\":{\"purpose\":\"Work line\",\"color\":\"#3366cc\"}},"
                + "\"12035550191\":{\"metadata\":{\"purpose\":\"Home line\",\"color\":\"#cc6633\"}}}}"));
        AppHost.serverConfig("featureEnable_packages", true, "featureEnable_multiple_DID", true, "featureEnable_assign_did_to_contact", true);
        host.waitUntil(CommLookup::isFeatureEnabled, 10000, "the domain's numbers for contacts");
        host.network(-1, 0);
        host.network(ConnectivityManager.TYPE_WIFI, 0);
        host.waitUntil(CommLookup::hasDids, 15000, "the user's numbers");
        // a call to one of them rings with the number's purpose; the user declines
        Phone.register(SettingsSteps.newPhone()).call("71+12035550190");
        AudioCallScreenActivity ringing = host.waitFor(AudioCallScreenActivity.class, 10000);
        host.waitUntil(() -> "Work line".equals(text(ringing, R.id.did_label)) && ringing.findViewById(R.id.did_label).isShown(), 5000, "the number's label ringing");
        host.waitUntil(() -> CallSteps.clearOfBar(ringing, R.id.did_label), 10000, "the number's label clear of the bar");
        CallSteps.tap(host, R.id.call_screen_incoming_call_reject_btn);
        // a contact who does not use the app is given the other number from the numbers dialog, and shows it
        UserProfileActivity stranger = contactInfo(host, "Di Ames");
        host.waitUntil(() -> text(stranger, R.id.contact_info_did_label_btn).length() > 0, 5000, "the contact's number");
        String given = text(stranger, R.id.contact_info_did_label_btn), picked = "Work line".equals(given) ? "Home line" : "Work line";
        OnboardingSteps.tap(host, stranger, R.id.did_container);
        ListView numbers = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.did_list_view);
        for (int i = 0; i < numbers.getChildCount(); i++) {
            if (picked.equals(text(numbers.getChildAt(i), R.id.did_label)) && numbers.getChildAt(i).getGlobalVisibleRect(new android.graphics.Rect())) {
                numbers.performItemClick(numbers.getChildAt(i), i, i);
                break;
            }
        }
        host.waitUntil(() -> picked.equals(text(stranger, R.id.contact_info_did_label_btn)), 5000, "the number chosen shown");
    }

    /** The contact's info screen, as the user opens it: the contact's row tapped in the home screen's All tab. */
    private static UserProfileActivity contactInfo(AppHost host, String name) {
        host.waitFor(BuddyListActivity.class, 5000);
        CallSteps.tapTab(host, "All");
        CallSteps.tapRow(host, host.top(), name);
        return host.waitFor(UserProfileActivity.class, 5000);
    }

    private static String text(android.app.Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View screen, int id) {
        View view = screen.findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    /** The row of the device list showing that device's name; null when none shows it. */
    /** The admin settings' list of users, then the user of that name tapped: his devices show; his name as listed. */
    private static String adminOpensUser(AppHost host, MyProfileActivity admin, String name) {
        host.waitUntil(() -> admin.findViewById(R.id.admin_settings_layout).isShown(), 10000, "the admin settings");
        OnboardingSteps.tap(host, admin, R.id.admin_settings_layout);
        ListView users = (ListView) admin.findViewById(R.id.profile_admin_activity_users_listview);
        int[] row = {-1};
        host.waitUntil(() -> {
            for (int i = 0; users.isShown() && i < users.getAdapter().getCount(); i++) {
                if (name.equals(((com.talsatix.contacts.ContactDeviceList) users.getAdapter().getItem(i)).getKey().trim())) row[0] = i;
            }
            return row[0] >= 0;
        }, 10000, name + " listed");
        String listed = ((com.talsatix.contacts.ContactDeviceList) users.getAdapter().getItem(row[0])).getKey();
        users.performItemClick(CallSteps.rowAt(host, users, row[0]), row[0], row[0]);
        host.settle(500);
        return listed;
    }

    private static View row(ListView devices, String name) {
        for (int i = 0; i < devices.getChildCount(); i++) {
            if (name.equals(text(devices.getChildAt(i), R.id.tvSettingTitle))) return devices.getChildAt(i);
        }
        return null;
    }

    /** The user signs in on a second device of that name (as its registration does). */
    private static void secondDevice(String phone, String name) throws Exception {
        JSONObject number = new JSONObject().put("user_country_code", "US").put("user_phone_number", phone);
        SdkSteps.rest("POST", "/v1.3/domains/verifications/smss?key=" + domainToken(), number.toString());
        number.put("validation_code", AppHost.backend().validationCode("US", phone)).put("device_native_id", "tablet-" + phone).put("device_name", name);
        SdkSteps.rest("POST", "/v1.3/api_wrappers/registrations?key=" + domainToken(), number.toString());
    }

    /** Another user's profile as the app's profile service answers it. */
    private static JSONObject profileOf(JSONObject user) {
        try {
            return service("GET", "devices/profile/full", user.getString("full_user_id"), user.getString("user_password"), "").getJSONArray("profiles").getJSONObject(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The account's profile as the app's profile service answers it. */
    private static JSONObject profile() {
        try (java.io.InputStream in = new java.net.URL(AppHost.backend().url() + "/devices/profile/full?registered_user="
                + java.net.URLEncoder.encode(me(), "UTF-8") + "&password=" + java.net.URLEncoder.encode(KandyApplication.getInstance().getPassword(), "UTF-8")).openStream()) {
            return new JSONObject(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("profiles").getJSONObject(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request to the app's profile service as the account (user and password) with the other parameters given. */
    private static JSONObject service(String method, String path, String user, String password, String parameters) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(AppHost.backend().url() + "/" + path + "?registered_user="
                + java.net.URLEncoder.encode(user, "UTF-8") + "&password=" + java.net.URLEncoder.encode(password, "UTF-8") + "&" + parameters).openConnection();
        c.setRequestMethod(method);
        assertEquals(path, 200, c.getResponseCode());
        return new JSONObject(new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /** The colour the profile menu's picture shows at its corner; 0 with none. */
    private static int avatar(Activity menu) {
        android.graphics.drawable.Drawable shown = ((ImageView) menu.findViewById(R.id.menu_item_main_icon)).getDrawable();
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap().getPixel(0, 0) : 0;
    }

    /** The user's picture as another user (the token's) downloads it: the profile's image, then its file; null when none decodes. */
    private static Bitmap picture(String token) {
        try {
            String[] id = me().split("@");
            String image = SdkSteps.rest("GET", "/v1.3/users/profiles/user_profiles/user_profile?key=" + token + "&user_id=" + id[0] + "&domain_name=" + id[1], null).optString("image_details");
            try (java.io.InputStream in = new java.net.URL(AppHost.backend().url() + "/v1.3/devices/content?key=" + token + "&content_uuid=" + image).openStream()) {
                return android.graphics.BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The device of the profile with that native id. */
    private static JSONObject device(JSONObject profile, String nativeId) {
        org.json.JSONArray devices = profile.optJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (nativeId.equals(devices.optJSONObject(i).optString("device_id"))) return devices.optJSONObject(i);
        }
        throw new AssertionError("no device " + nativeId + " in " + profile);
    }

    /** Taps the entry of the popup menu in front that shows the title (in sight). */
    private static void choosePopup(AppHost host, String title) {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView list = (ListView) (content instanceof ListView ? content : ((android.view.ViewGroup) content).getChildAt(0));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                int at = i;
                host.waitUntil(() -> list.getChildAt(at - list.getFirstVisiblePosition()) != null
                        && list.getChildAt(at - list.getFirstVisiblePosition()).getGlobalVisibleRect(new android.graphics.Rect()), 5000, title + " in sight");
                list.performItemClick(list.getChildAt(at - list.getFirstVisiblePosition()), i, i);
                host.settle(500);
                return;
            }
        }
        throw new AssertionError("the menu shows no " + title);
    }

    private static String domainToken() throws Exception {
        return SdkSteps.rest("GET", "/v1.3/domains/accesstokens?key=" + AppHost.DOMAIN_API_KEY, null).getString("domain_access_token");
    }

    private static JSONObject state(String user) {
        try {
            return AppHost.backend().state(user);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
