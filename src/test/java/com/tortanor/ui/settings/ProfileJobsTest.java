package com.tortanor.ui.settings;

import static com.tortanor.ui.settings.SettingsSteps.me;
import static com.tortanor.ui.settings.SettingsSteps.settings;
import static com.tortanor.ui.settings.SettingsSteps.shows;
import static com.tortanor.ui.settings.SettingsSteps.sideMenu;
import static com.tortanor.ui.settings.SettingsSteps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.ui.list.ItemAdapter;
import com.tortanor.AppHost;
import com.tortanor.sdk.SdkSteps;
import com.tortanor.ui.BaseSettingsActivity.SettingItem;
import com.tortanor.ui.MainSettingsActivity;
import com.tortanor.ui.MyProfileActivity;
import com.tortanor.ui.UserInfoActivity;
import com.tortanor.ui.UserProfileActivity;
import com.tortanor.ui.WebSessionActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 51, 52, 63 and 64 for one registered user (registration is slow): the profile menu with its
 * credit, the name saved at the backend, the web sessions signed out, a contact's last seen.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @Test
    public void profileWebSessionsCreditAndLastSeen() throws Exception {
        AppHost host = AppHost.registerNewUser("US", SettingsSteps.newPhone());

        // 51, 64: the side menu's My profile lists the user's rows, the credit among them
        UserInfoActivity profile = sideMenu(host, R.id.info_navigation, UserInfoActivity.class);
        ListView rows = (ListView) profile.findViewById(R.id.menu_list);
        assertTrue("profile menu is empty", rows.getAdapter().getCount() > 0 && rows.getHeight() > 0);
        assertTrue("no credit row", shows(profile, profile.getString(R.string.more_user_credits)) && shows(profile, "0.00"));
        assertTrue("a dialog covers My profile", ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        // 51: the header's edit opens the profile screen; an empty device name is refused, a name is saved
        View header = ((ItemAdapter) rows.getAdapter()).getView(0, null, rows);
        header.findViewById(R.id.menu_item_edit).performClick();
        host.settle(500);
        MyProfileActivity editor = host.waitFor(MyProfileActivity.class, 5000);
        host.waitUntil(() -> text(editor, R.id.edit_device_name_edit_text).length() > 0, 5000, "the profile to load");
        editor.findViewById(R.id.right_button).performClick(); // edit
        host.settle(300);
        ((EditText) editor.findViewById(R.id.edit_device_name_edit_text)).setText("");
        editor.findViewById(R.id.right_button).performClick(); // save
        host.settle(300);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no error for the empty device name", refused != null && refused.isShowing());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((EditText) editor.findViewById(R.id.edit_device_name_edit_text)).setText("Work phone");
        ((EditText) editor.findViewById(R.id.nameEditText)).setText("Ann Settings");
        editor.findViewById(R.id.right_button).performClick(); // save
        host.waitUntil(() -> "Ann Settings".equals(state(me()).optString("firstName")), 10000, "the name at the backend");
        host.waitUntil(() -> "Ann Settings".equals(text(editor, R.id.user_name_text)), 5000, "the saved name shown");
        editor.onBackPressed();
        host.settle(300);
        profile.onBackPressed();
        host.settle(300);

        // 52: the same user signed in on the web: Settings, Web sessions lists it by its browser; Sign out of all empties the list
        JSONObject web = SdkSteps.rest("GET", "/v1.3/api_wrappers/login/user?key=" + domainToken() + "&user_id=" + me()
                + "&user_password=" + KandyApplication.getInstance().getPassword() + "&device_name=Firefox&device_os_version=Linux", null);
        MainSettingsActivity settings = settings(host);
        tapRow(host, settings, SettingItem.MORE_INFO_WEB);
        WebSessionActivity sessions = host.waitFor(WebSessionActivity.class, 5000);
        RecyclerView list = (RecyclerView) sessions.findViewById(R.id.rv_web_session_list);
        host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, 5000, "the web session");
        assertTrue("the session's sign-in time", shows(sessions, "Signed in on"));
        assertTrue("the session's browser", shows(sessions, "Firefox (Linux)"));
        sessions.findViewById(R.id.tv_logout_all).performClick();
        host.waitUntil(() -> sessions.findViewById(R.id.tv_empty_view).isShown(), 5000, "no web session left");
        assertEquals(1, AppHost.backend().devices(me()));
        assertTrue(web.length() > 0);
        sessions.onBackPressed();
        host.settle(300);
        settings.onBackPressed();
        host.settle(300);

        // 63: a contact's info shows when the contact was last seen
        JSONObject other = SdkSteps.otherPhone();
        UserId contact = new UserId(other.getString("full_user_id"), TServiceId.EOFServiceId);
        UserProfileActivity info = contactInfo(host, contact);
        host.settle(1500);
        assertEquals("never online, no last seen", "", text(info, R.id.lastSeenTextView));
        info.onBackPressed();
        SdkSteps.rest("GET", "/v1.3/users/devices?key=" + other.getString("user_access_token"), null); // the contact uses the service
        UserProfileActivity again = contactInfo(host, contact);
        host.waitUntil(() -> text(again, R.id.lastSeenTextView).length() > 0, 10000, "the last seen line");
    }

    /** The contact's info screen, as a call log or message log entry opens it. */
    private static UserProfileActivity contactInfo(AppHost host, UserId contact) {
        host.settle(300);
        host.top().startActivity(new Intent(host.top(), UserProfileActivity.class).putExtra("buddyUserId", contact.toString()));
        host.settle(500);
        return host.waitFor(UserProfileActivity.class, 5000);
    }

    private static String text(android.app.Activity screen, int id) {
        View view = screen.findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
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
