package com.tortanor.contacts;

import static com.tortanor.contacts.ContactSteps.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.AdapterView;

import com.talsatix.R;
import com.tortanor.AppHost;
import com.tortanor.sdk.SdkSteps;
import com.tortanor.ui.AudioCallScreenActivity;
import com.tortanor.ui.BuddyListActivity;
import com.tortanor.ui.SelectContactActivity;
import com.tortanor.ui.TimeLineActivity;
import com.tortanor.ui.UserProfileActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * For one registered user whose phone holds a contact and another app user:
 * the app's contacts account and its sync adapter, a phone contact shared as a card in a chat, and
 * the native contacts app's row and dialer's call through the app.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeContactsJobsTest {

    @Test
    public void accountIsSyncedACardReachesTheOtherPhoneAndADialerCallShowsItsNumber() throws Exception {
        JSONObject bob = SdkSteps.otherPhone();
        ContactSteps.phoneContact("Ann Lee", "2025550397");
        ContactSteps.phoneContact("Bob Ray", bob.getJSONObject("user_data").getString("user_phone_number"));
        AppHost host = ContactSteps.home(ContactSteps.newPhone());
        BuddyListActivity home = (BuddyListActivity) host.top();
        ContactSteps.tapTab(host, home, "All");
        host.waitUntil(() -> ContactSteps.appUserMarked(ContactSteps.shownList(home), "Bob Ray"), 15000, "Bob marked as an app user");

        // 23: the app's account is of the type its sync adapter and authenticator declare, so Android
        // syncs it: the sync sends the phone's book again, and a contact added since is marked an app user
        String type = AppHost.declaredAccountType("android.content.SyncAdapter");
        assertEquals(type, AppHost.declaredAccountType("android.accounts.AccountAuthenticator"));
        Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(type);
        assertEquals(1, accounts.length);
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], ContactsContract.AUTHORITY));
        JSONObject cy = SdkSteps.otherPhone();
        ContactSteps.phoneContact("Cy Dean", cy.getJSONObject("user_data").getString("user_phone_number"));
        AppHost.sync(accounts[0]);
        host.waitUntil(() -> ContactSteps.appUserMarked(ContactSteps.shownList(home), "Cy Dean"), 15000, "Cy marked as an app user");
        // adding another account of the type opens the authenticator's screen, which says there is one
        host.addAccount(type);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.account_already_added), ShadowToast.getTextOfLatestToast());

        // 24: in the chat with Bob, the card button's picker sends Ann; Bob's phone receives her card
        ContactSteps.tapTab(host, home, "App users");
        ContactSteps.tapRow(host, ContactSteps.shownList(home), "Bob Ray");
        UserProfileActivity info = host.waitFor(UserProfileActivity.class, 5000);
        assertTrue("Bob's chat button not in sight", com.tortanor.call.CallSteps.tap(host, info.findViewById(R.id.listPhones).findViewById(R.id.contact_info_chat_action_btn)));
        host.waitFor(TimeLineActivity.class, 5000);
        com.tortanor.call.CallSteps.tap(host, R.id.attach); // the attach panel opens
        com.tortanor.call.CallSteps.tap(host, R.id.timeLineGoToInfoCard);
        SelectContactActivity picker = host.waitFor(SelectContactActivity.class, 5000);
        host.waitUntil(() -> shows(picker, "Ann Lee"), 10000, "the picker's contacts");
        ContactSteps.tapRow(host, (AdapterView<?>) picker.findViewById(R.id.contactss_list), "Ann Lee");
        host.waitFor(TimeLineActivity.class, 5000);
        String inbox = "/v1.3/devices/messages?key=" + bob.getString("user_access_token");
        host.waitUntil(() -> card(inbox) != null, 15000, "the card at the other phone");
        assertTrue(card(inbox).toString().contains("Ann Lee"));

        // 22: the native contacts app shows the app's row on Bob; tapped, it opens his info in the app
        AppHost contacts = AppHost.launch(AppHost.nativeContactsRow("Bob Ray"), 1000);
        UserProfileActivity viewed = contacts.waitFor(UserProfileActivity.class, 5000);
        contacts.waitUntil(() -> shows(viewed, "Bob Ray"), 5000, "Bob's info from the native contacts");
        // and its dialer's "call with" the app (CALL_PRIVILEGED tel:) reaches the call screen with the number
        AppHost dial = AppHost.launch(new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse("tel:2025550177")), 2000);
        AudioCallScreenActivity call = dial.waitFor(AudioCallScreenActivity.class, 10000);
        dial.settle(1000);
        assertTrue("number shown", shows(call, "555-0177") || shows(call, "5550177"));

        // 22: a row the contacts app still shows but that is gone from the phone opens the info
        // screen with nothing to show; the phone's Menu key there does not crash it
        Intent gone = AppHost.nativeContactsRow("Bob Ray");
        RuntimeEnvironment.getApplication().getContentResolver().delete(gone.getData(), null, null);
        AppHost removed = AppHost.launch(gone, 1000);
        android.view.View screen = removed.waitFor(UserProfileActivity.class, 5000).getWindow().getDecorView();
        screen.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MENU));
        screen.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_MENU));
        removed.settle(1000);
    }

    /** The first contact message waiting for the other phone, or null. */
    private static JSONObject card(String inbox) {
        try {
            JSONArray messages = SdkSteps.rest("GET", inbox, null).getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                if (messages.getJSONObject(i).toString().contains("\"contact\"")) {
                    return messages.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
