package com.tortanor.contacts;

import static com.tortanor.contacts.ContactSteps.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.ui.BlockContactsActivity;
import com.tortanor.AppHost;
import com.tortanor.sdk.SdkSteps;
import com.tortanor.ui.BuddyListActivity;
import com.tortanor.ui.MainSettingsActivity;
import com.tortanor.ui.SelectContactActivity;
import com.tortanor.ui.TimeLineActivity;
import com.tortanor.ui.UserProfileActivity;
import com.tortanor.ui.favoriteswidget.WidgetProvider;
import com.tortanor.ui.register.OnboardingSteps;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * For one registered user whose phone holds another app user: blocking from the
 * contact info menu and the settings' block list, which says so while empty; the favorite star of
 * the contact info screen, the favorites tab, the personal address book tab and the home screen's
 * favorites widget.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesAndBlockJobsTest {

    @Test
    public void blockedContactIsListedUntilUnblockedAndAStarredOneIsAFavoriteUntilUnstarred() throws Exception {
        JSONObject bob = SdkSteps.otherPhone();
        ContactSteps.phoneContact("Bob Ray", bob.getJSONObject("user_data").getString("user_phone_number"));
        String phone = ContactSteps.newPhone(), me = "1" + phone + "@" + AppHost.backend().domain, bobId = bob.getString("full_user_id");
        AppHost host = ContactSteps.home(phone);
        BuddyListActivity home = (BuddyListActivity) host.top();

        // 21: the home's blocked tab, while empty, loads and shows no rows
        ContactSteps.tapTab(host, home, "Blocked");
        View blockedTab = (View) ContactSteps.shownList(home).getParent();
        host.waitUntil(() -> blockedTab.findViewById(R.id.contacts_landing_title).isShown(), 10000, "the blocked tab loaded empty");
        ListView rows = (ListView) ContactSteps.shownList(home);
        assertEquals(0, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
        // its empty state says so, in words that fit any list that shows it
        com.tortanor.ui.register.OnboardingSteps.assertShown(blockedTab.findViewById(R.id.contacts_landing_title));
        com.tortanor.ui.register.OnboardingSteps.assertShown(blockedTab.findViewById(R.id.contacts_landing_text));
        // the settings' block list says it is empty; Bob blocked from his info's menu is listed, and unblocked from there
        BlockContactsActivity blocked = openBlockList(host, home);
        host.waitUntil(() -> shows(blocked, "You have not blocked anyone."), 10000, "the empty block list");
        // its bar holds the list's title and its add button, which opens the contact picker
        assertTrue(shows(blocked, "Blocked contacts"));
        com.tortanor.call.CallSteps.menuEntry(host, R.id.menu_top_right_button);
        host.waitFor(SelectContactActivity.class, 5000);
        ContactSteps.backTo(host, BuddyListActivity.class);
        ContactSteps.tapTab(host, home, "App users");
        host.waitUntil(() -> shows(ContactSteps.shownList(home), "Bob Ray"), 15000, "Bob among the app users");
        UserProfileActivity info = openInfo(host, home, "Bob Ray");
        com.tortanor.call.CallSteps.menuEntry(host, R.id.contact_info_menu_block_contact);
        host.settle(500); // the confirmation comes up
        OnboardingSteps.tap(host, ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        host.settle(1500);
        ContactSteps.backTo(host, BuddyListActivity.class);
        ContactSteps.tapTab(host, home, "Blocked");
        host.waitUntil(() -> shows(ContactSteps.shownList(home), "Bob Ray"), 10000, "Bob in the home's blocked tab");
        BlockContactsActivity list = openBlockList(host, home);
        host.waitUntil(() -> shows(list, "Bob Ray"), 10000, "Bob in the block list");
        // a row opens its options; Unblock
        ContactSteps.tapRecyclerRow(host, list, "Bob Ray");
        ContactSteps.chooseOption(host, "Unblock");
        host.waitUntil(() -> shows(list, "You have not blocked anyone."), 10000, "the block list emptied");
        assertFalse(shows(list, "Bob Ray"));
        ContactSteps.backTo(host, BuddyListActivity.class);
        // the blocked tab's More options, Add contact, Bob: his row is listed and the server has him blocked;
        // a long press on it, Unblock: the row goes and the server has him no more
        ContactSteps.tapTab(host, home, "Blocked");
        com.tortanor.call.CallSteps.menuEntry(host, R.id.add_contact);
        ContactSteps.tapRow(host, ContactSteps.find(host.waitFor(SelectContactActivity.class, 5000).getWindow().getDecorView(), ListView.class), "Bob Ray");
        host.waitFor(BuddyListActivity.class, 5000);
        host.waitUntil(() -> AppHost.backend().blocked(me).contains(bobId) && shows(ContactSteps.shownList(home), "Bob Ray"), 10000, "Bob blocked from the blocked tab");
        ContactSteps.longPressRow(host, ContactSteps.shownList(home), "Bob Ray");
        com.tortanor.call.CallSteps.tapRow(host, ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Unblock");
        host.waitUntil(() -> !AppHost.backend().blocked(me).contains(bobId), 10000, "Bob unblocked at the server");
        host.waitUntil(() -> !shows(ContactSteps.shownList(home), "Bob Ray"), 10000, "Bob unblocked from the blocked tab");

        // 20: Bob's star makes him a favorite; the star taken off, he is gone from the favorites
        ContactSteps.tapTab(host, home, "App users");
        info = openInfo(host, home, "Bob Ray");
        star(host, info);
        ContactSteps.backTo(host, BuddyListActivity.class);
        ContactSteps.tapTab(host, home, "Favorites");
        host.waitUntil(() -> shows(ContactSteps.shownList(home), "Bob Ray"), 10000, "Bob among the favorites");
        ContactSteps.tapTab(host, home, "App users");
        info = openInfo(host, home, "Bob Ray");
        star(host, info);
        ContactSteps.backTo(host, BuddyListActivity.class);
        ContactSteps.tapTab(host, home, "Favorites");
        host.waitUntil(() -> !shows(ContactSteps.shownList(home), "Bob Ray"), 10000, "Bob no longer a favorite");
        assertTrue(shows(home, "No favorites yet"));

        // 20: starred again, Bob stays a favorite through the settings' Sync address book, which
        // takes the favorites back from the server's copy of the personal address book
        ContactSteps.tapTab(host, home, "App users");
        star(host, openInfo(host, home, "Bob Ray"));
        ContactSteps.backTo(host, BuddyListActivity.class);
        ContactSteps.tapSideMenu(host, home, "Settings");
        ContactSteps.tapRow(host, (ListView) host.waitFor(MainSettingsActivity.class, 5000).findViewById(R.id.lvSettings), "Sync address book");
        host.settle(2000);
        ContactSteps.backTo(host, BuddyListActivity.class);
        ContactSteps.tapTab(host, home, "Favorites");
        host.waitUntil(() -> shows(ContactSteps.shownList(home), "Bob Ray"), 10000, "Bob a favorite after the sync");
        // 17: the sync brought the server's personal address book, whose starred Bob the personal tab (the last "Address book") lists
        ContactSteps.tapTab(host, home, "Address book", true);
        host.waitUntil(() -> shows(ContactSteps.shownList(home), "Bob Ray"), 10000, "Bob in the personal address book");
        // 20: from App users to Favorites, a long press on his row opens its menu, whose Remove from favorites takes him off them
        ContactSteps.tapTab(host, home, "App users");
        ContactSteps.tapTab(host, home, "Favorites");
        ContactSteps.longPressRow(host, ContactSteps.shownList(home), "Bob Ray");
        com.tortanor.call.CallSteps.tapRow(host, ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Remove from favorites");
        host.waitUntil(() -> !shows(ContactSteps.shownList(home), "Bob Ray"), 10000, "Bob off the favorites");

        // 72: with favorites kept by action, Bob made a favorite for messages (the favorites' Add
        // contact, Bob, Message) is the row of the favorites widget the user places on the home
        // screen; the app exits (the user takes the upgrade the server asks for), and a tap on
        // the row starts the app, which opens the chat with him
        AppHost.serverConfig("contacts_actionlessFavoritesEnabled", false);
        ContactSteps.tapTab(host, home, "Favorites");
        com.tortanor.call.CallSteps.menuEntry(host, R.id.add_contact);
        ContactSteps.tapRow(host, ContactSteps.find(host.waitFor(SelectContactActivity.class, 5000).getWindow().getDecorView(), ListView.class), "Bob Ray");
        ContactSteps.chooseOption(host, "Message");
        host.waitFor(BuddyListActivity.class, 5000);
        // the server takes the favorite: the row the chooser reads holds Bob's number for messages
        String bobsNumber = bob.getJSONObject("user_data").getString("user_phone_number");
        com.talsatix.db.FavoritesTable favorites = (com.talsatix.db.FavoritesTable) KandyApplication.getInstance().getDataBase().getTable("Favorites_Table");
        host.waitUntil(() -> android.database.DatabaseUtils.queryNumEntries(favorites.getReadableDatabase(), "Favorites_Table", "ContactDetail = ? AND ContactDetailAction = ?",
                new String[]{bobsNumber, String.valueOf(com.talsatix.GsmContact.CallType.FRING_CHAT.toInt())}) == 1, 10000, "Bob's favorite for messages stored");
        // 20: Bob added again, the chooser shows Message, the action he has, disabled, and the others enabled
        com.tortanor.call.CallSteps.menuEntry(host, R.id.add_contact);
        ContactSteps.tapRow(host, ContactSteps.find(host.waitFor(SelectContactActivity.class, 5000).getWindow().getDecorView(), ListView.class), "Bob Ray");
        AdapterView<?> methods = ContactSteps.options(host);
        assertTrue(methods.getCount() > 1);
        for (int i = 0; i < methods.getCount(); i++) {
            View method = com.tortanor.call.CallSteps.rowAt(host, methods, i);
            assertEquals(shows(method, "Message") ? "Message enabled" : "another action disabled", !shows(method, "Message"), method.isEnabled());
        }
        org.robolectric.shadows.ShadowDialog.getLatestDialog().onBackPressed();
        ContactSteps.backTo(host, BuddyListActivity.class);
        AppHost.backend().minAppVersion = "999.0";
        AppHost upgrade = AppHost.launch(1000);
        upgrade.waitUntil(() -> OnboardingSteps.shownDialog(R.string.forced_upgrade_title) != null, 10000, "the upgrade dialog");
        OnboardingSteps.tap(upgrade, OnboardingSteps.shownDialog(R.string.forced_upgrade_title).getButton(DialogInterface.BUTTON_POSITIVE));
        AppHost.backend().minAppVersion = "0";
        upgrade.settle(1500);
        assertEquals(KandyApplication.ApplicationState.NOT_STARTED, KandyApplication.getInstance().getApplicationState());
        AdapterView<?> widget = AppHost.placeWidget(WidgetProvider.class);
        assertEquals(1, widget.getCount());
        assertTrue(shows(widget.getAdapter().getView(0, null, widget), "Bob Ray"));
        AppHost opened = AppHost.tapWidgetRow(widget, 0, 1500);
        TimeLineActivity chat = opened.waitFor(TimeLineActivity.class, 15000);
        opened.waitUntil(() -> shows(chat, "Bob Ray"), 5000, "the chat with Bob");
    }

    private static UserProfileActivity openInfo(AppHost host, BuddyListActivity home, String name) {
        ContactSteps.tapRow(host, ContactSteps.shownList(home), name);
        return host.waitFor(UserProfileActivity.class, 5000);
    }

    /** Taps the favorite star in the contact info's details. */
    private static void star(AppHost host, UserProfileActivity info) {
        host.settle(500);
        assertTrue("no star in sight", com.tortanor.call.CallSteps.tap(host, info.findViewById(R.id.listPhones).findViewById(R.id.contact_info_favorites_btn)));
    }

    /** The side menu's Settings, then its block list entry. */
    private static BlockContactsActivity openBlockList(AppHost host, BuddyListActivity home) {
        ContactSteps.tapSideMenu(host, home, "Settings");
        MainSettingsActivity settings = host.waitFor(MainSettingsActivity.class, 5000);
        ContactSteps.tapRow(host, (ListView) settings.findViewById(R.id.lvSettings), "Blocked contacts");
        return host.waitFor(BlockContactsActivity.class, 5000);
    }
}
