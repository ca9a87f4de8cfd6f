package com.tortanor.contacts;

import static com.tortanor.contacts.ContactSteps.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.ixroto.kandy.api.services.calls.KandyCallState;
import com.talsatix.CallManager;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.tortanor.AppHost;
import com.tortanor.call.CallSteps;
import com.tortanor.sdk.SdkSteps;
import com.tortanor.ui.BuddyListActivity;
import com.tortanor.ui.UserProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * For one registered user (registration is slow) whose phone holds two contacts, one
 * of them another app user: the contact tabs, the address-book upload and its hints, the
 * directory, a search with no match, a contact's info and edit screens, and the picker of a contact's numbers
 * that the row's Text opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListJobsTest {

    @Test
    public void tabsListThePhoneContactsMarkAppUsersSearchAndOpenInfoAndEdit() throws Exception {
        JSONObject bob = SdkSteps.otherPhone();
        String bobNumber = bob.getJSONObject("user_data").getString("user_phone_number");
        SdkSteps.rest("POST", "/v1.3/users/profiles/user_profiles?key=" + bob.getString("user_access_token"),
                new JSONObject().put("first_name", "Robert").put("last_name", "Kent").toString());
        ContactSteps.phoneContact("Ann Lee", "2025550399");
        ContactSteps.phoneContact("Bob Ray", bobNumber);
        AppHost host = ContactSteps.home(ContactSteps.newPhone());
        BuddyListActivity home = (BuddyListActivity) host.top();

        // 15: the bar names the screen; the tabs say what they list; the first lists both phone contacts by name
        assertEquals(home.getString(R.string.menu_top_all_contacts), ((android.widget.TextView) home.findViewById(R.id.top_toolbar).findViewById(R.id.title_alt)).getText().toString());
        View tabs = home.findViewById(R.id.tabs);
        assertTrue(shows(tabs, "All") && shows(tabs, "App users") && shows(tabs, "Address book"));
        ContactSteps.tapTab(host, home, "All");
        AdapterView<?> all = ContactSteps.shownList(home);
        host.waitUntil(() -> shows(all, "Ann Lee") && shows(all, "Bob Ray"), 10000, "the phone contacts listed");

        // 16: the app sent the phone's book; the server's hint marks Bob as an app user, here and in his tab
        host.waitUntil(() -> ContactSteps.appUserMarked(all, "Bob Ray"), 15000, "Bob marked as an app user");
        assertFalse(ContactSteps.appUserMarked(all, "Ann Lee"));
        ContactSteps.tapTab(host, home, "App users");
        AdapterView<?> users = ContactSteps.shownList(home);
        assertTrue(shows(users, "Bob Ray") && !shows(users, "Ann Lee"));

        // 17: the directory tab lists the domain's users from the server, by their profile names; a search by a last name finds its user
        ContactSteps.tapTab(host, home, "Address book");
        host.waitUntil(() -> shows(ContactSteps.shownList(home), "Robert Kent"), 15000, "the directory");
        View directory = (View) ContactSteps.shownList(home).getParent().getParent();
        ContactSteps.type(host, (EditText) directory.findViewById(R.id.search).findViewById(R.id.text), "Kent");
        host.waitUntil(() -> shows(ContactSteps.shownList(home), "Robert Kent"), 5000, "the directory searched by last name");

        // A search with no match says so; cleared, the rows are back
        ContactSteps.tapTab(host, home, "All");
        View page = (View) ContactSteps.shownList(home).getParent().getParent();
        EditText search = (EditText) page.findViewById(R.id.search).findViewById(R.id.text);
        ContactSteps.type(host, search, "zzq");
        host.waitUntil(() -> shows(page, "No results found.") && !shows(page, "Ann Lee"), 5000, "no match said");
        ContactSteps.type(host, search, "");
        host.waitUntil(() -> shows(page, "Ann Lee"), 5000, "the rows back");

        // 15: Ann, on the phone only, is called from her row's menu: Call out, then the chooser's Call out; the phone network answers at her number
        AppHost.backend().phoneNetwork.add("12025550399");
        callAnn(host, home, "Call out");
        CallManager calls = KandyApplication.getInstance().getCallManager();
        host.waitUntil(() -> calls.getActiveCall() != null && calls.getActiveCall().c() == KandyCallState.TALKING, 10000, "Ann's phone answers");
        CallSteps.tap(host, R.id.active_call_end_call_btn);
        host.waitUntil(() -> host.top() == home, 10000, "the contacts back");

        // 15: the chooser's Mobile call is the phone's own call to her number; no app call is placed
        callAnn(host, home, "Mobile call");
        host.waitUntil(() -> host.outsideIntents.stream().anyMatch(i -> Intent.ACTION_CALL.equals(i.getAction()) && "tel:2025550399".equals(i.getDataString())), 10000, "the phone's call to Ann");
        assertTrue("no app call", calls.getActiveCall() == null && host.top() == home);

        // 18: tapping Ann's row opens her info with her name and number
        ContactSteps.tapRow(host, ContactSteps.shownList(home), "Ann Lee");
        UserProfileActivity info = host.waitFor(UserProfileActivity.class, 5000);
        assertEquals(info.getString(R.string.contact_info_title), info.getTitle().toString()); // the screen's label
        assertTrue("name shown", shows(info, "Ann Lee"));
        assertTrue("number shown", shows(info, "555-0399") || shows(info, "5550399"));

        // 19: the bar's Edit contact opens the phone's contacts editor on her
        CallSteps.menuEntry(host, R.id.contact_info_menu_edit_contact);
        host.waitUntil(() -> host.outsideIntents.stream().anyMatch(i -> Intent.ACTION_EDIT.equals(i.getAction()) && "Ann Lee".equals(phoneContact(i.getData()))), 30000, "the contacts editor on Ann");

        // 18: with the list's quick actions on, Text on the row of Di (two numbers) opens the picker of her numbers; her
        // short one, which the app flags as invalid, opens the prompt to edit her, whose Cancel closes it
        ContactSteps.phoneContact("Di Fay", "2025550411");
        ContactSteps.phoneContact("Di Fay", "5550398");
        AppHost.serverConfig("featureEnable_open_quick_action_in_buddy_list", true, "featureShow_invalidNumberAlert", true);
        host.waitUntil(() -> FeatureConfig.getBoolean2("featureShow_invalidNumberAlert"), 10000, "the server's configuration");
        AdapterView<?> list = ContactSteps.shownList(ContactSteps.backTo(host, BuddyListActivity.class));
        host.waitUntil(() -> shows(list, "Di Fay"), 10000, "Di listed");
        ContactSteps.tapRow(host, list, "Di Fay");
        host.waitUntil(() -> shownIn(list, "Di Fay", R.id.ab_quick_fring_text_out) != null, 10000, "Text on Di's row");
        assertTrue(CallSteps.tap(host, shownIn(list, "Di Fay", R.id.ab_quick_fring_text_out)));
        AdapterView<?> numbers = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        host.waitUntil(() -> shownIn(numbers, "0398", R.id.quick_contact_info_number_layout) != null, 10000, "the picker of Di's numbers");
        assertTrue(CallSteps.tap(host, shownIn(numbers, "0398", R.id.quick_contact_info_number_layout)));
        android.app.AlertDialog prompt = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing() && shows(prompt.getWindow().getDecorView(), home.getString(R.string.number_valid_format_alert_title)));
        assertTrue(CallSteps.tap(host, prompt.getButton(DialogInterface.BUTTON_NEGATIVE)) && !prompt.isShowing());
    }

    /** The control with this id in the list's row in sight that shows the text, once it shows with a size; else null. */
    private static View shownIn(AdapterView<?> list, String text, int id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View control = shows(list.getChildAt(i), text) ? list.getChildAt(i).findViewById(id) : null;
            if (control != null && control.isShown() && control.getWidth() > 0 && control.getHeight() > 0) {
                return control;
            }
        }
        return null;
    }

    /** Ann's row menu, its Call out, then the chooser's option. */
    private static void callAnn(AppHost host, BuddyListActivity home, String option) {
        ContactSteps.longPressRow(host, ContactSteps.shownList(home), "Ann Lee");
        CallSteps.tapRow(host, ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Call out");
        ContactSteps.chooseOption(host, option);
    }

    /** The name the phone's contacts store holds for a contact's URI. */
    private static String phoneContact(Uri contact) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(contact, new String[] {ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
