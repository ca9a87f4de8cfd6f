package com.tortanor.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.db.GroupsTable;
import com.tortanor.AppHost;
import com.tortanor.contacts.ContactSteps;
import com.tortanor.ui.BuddyListActivity;
import com.tortanor.ui.GroupDetailsActivity;
import com.tortanor.ui.SelectContactActivity;
import com.tortanor.ui.TimeLineActivity;
import com.tortanor.ui.register.OnboardingSteps;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * From the contacts screen's button a new message with one contact who uses the app goes
 * to that contact alone (no group); with a second contact added it makes a group of the three,
 * titled with their names, whose chat opens and whose text reaches both; named, its picture taken
 * with the camera, and a fourth contact added from its details.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupCreateJobTest {

    @Test
    public void groupIsMadeWithTwoContactsNotWithOne() throws Exception {
        AppHost.pointAtBackend();
        Peer bob = Peer.signUp("2025550702"), carol = Peer.signUp("2025550703"), dan = Peer.signUp("2025550704");
        ChatSteps.phoneContact("Bob Lee", "+1 202-555-0702");
        ChatSteps.phoneContact("Carol Ray", "+1 202-555-0703");
        ChatSteps.phoneContact("Dan Moe", "+1 202-555-0704");
        AppHost.otherApps = AppHost::userAllowsPermissions;
        AppHost host = AppHost.registerNewUser("US", "2025550701");

        // one participant: the screen offers to make a group, but a text sent goes to Bob's own chat
        TimeLineActivity compose = newMessageTo(host, "Bob Lee");
        assertTrue(ChatSteps.shows(host, compose.getString(R.string.text_timeline_group_create_group)));
        ChatSteps.send(host, "just you");
        JSONObject alone = ChatSteps.waitFor(host, "the text at bob", () -> bob.receivedText("just you"));
        assertFalse(alone.has("group_id"));
        chatWith(host, bob.fullId);

        // two participants: the second is added from the "create a group" entry; the text sent
        // makes the group of the three, whose chat opens and asks for a name
        ContactSteps.backTo(host, BuddyListActivity.class);
        compose = newMessageTo(host, "Bob Lee");
        ChatSteps.tap(host, compose.getString(R.string.text_timeline_group_create_group));
        host.waitFor(SelectContactActivity.class, 5000);
        ChatSteps.tap(host, "Carol Ray");
        host.waitFor(TimeLineActivity.class, 5000);
        ChatSteps.send(host, "hello both");
        JSONObject atBob = ChatSteps.waitFor(host, "the group text at bob", () -> bob.receivedText("hello both"));
        String group = atBob.getString("group_id");
        assertEquals(group, ChatSteps.waitFor(host, "the group text at carol", () -> carol.receivedText("hello both")).getString("group_id"));
        String members = bob.groupInfo(group).getJSONArray("members").toString();
        assertTrue(members, members.contains(ChatSteps.me()) && members.contains(bob.fullId) && members.contains(carol.fullId));
        assertTrue(((GroupsTable) KandyApplication.getInstance().getDataBase().getTable("Groups_Table"))
                .groupExists(group));
        TimeLineActivity chat = chatWith(host, group);
        ChatSteps.waitForText(host, "hello both");
        // the new group is titled with its members' names as the phone's contacts have them
        OnboardingSteps.assertShown(chat.findViewById(R.id.title_alt)); // the bar's title
        String title = ((android.widget.TextView) chat.findViewById(R.id.title_alt)).getText().toString();
        assertTrue(title, title.contains("Bob Lee") && title.contains("Carol Ray"));

        // named from the chat's prompt
        ChatSteps.tap(host, chat.getString(R.string.chat_group_name_ok));
        GroupDetailsActivity details = host.waitFor(GroupDetailsActivity.class, 5000);
        OnboardingSteps.tap(host, details, R.id.menu_item_edit);
        host.settle(500);
        ChatSteps.typeInDialog(host, R.id.change_name_input, "Weekend");
        ChatSteps.tapDialogButton(host, DialogInterface.BUTTON_POSITIVE);
        ChatSteps.waitFor(host, "the name at the server", () -> "Weekend".equals(bob.groupInfo(group).optString("group_name")) ? true : null);

        // 36: the admin taps the group's picture and takes a photo with the phone's camera app (on a
        // fresh install, with no app folder yet): the server's group has the photo as its picture,
        // and the details show it
        android.graphics.Bitmap scene = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
        scene.eraseColor(0xff2244aa);
        AppHost.cameraSees(scene);
        OnboardingSteps.tap(host, details, R.id.menu_item_main_icon);
        ChatSteps.chooseInDialog(host, details.getString(R.string.take_photo));
        ChatSteps.waitFor(host, "the photo at the server", () -> bob.groupInfo(group).optJSONObject("group_image")
                .optLong("file_length_bytes") > 0 ? true : null);
        android.widget.ImageView picture = details.findViewById(R.id.menu_item_main_icon);
        host.waitUntil(() -> { // a JPEG's pixel: near the colour seen
            int shown = picture.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                    ? ((android.graphics.drawable.BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(1, 1) : 0;
            return picture.isShown() && com.tortanor.call.CallSteps.near(shown, 0xff2244aa);
        }, 30000, "the photo shown");
        // the upload over, the details, never left, show the group's name and its Rename control again
        host.waitUntil(() -> details.findViewById(R.id.menu_item_edit_icon).isShown(), 30000, "rename back after the upload");
        assertTrue(host.top() == details);
        OnboardingSteps.assertShown(details.findViewById(R.id.menu_item_main_text));
        assertEquals("Weekend", ((android.widget.TextView) details.findViewById(R.id.menu_item_main_text)).getText().toString());
        OnboardingSteps.assertShown(details.findViewById(R.id.menu_item_edit_icon));

        // 36: the details' add button picks Dan, who joins the group and has his row among its members
        ChatSteps.tap(host, details.getString(R.string.group_details_add_participants));
        host.settle(800);
        host.waitFor(SelectContactActivity.class, 5000);
        ChatSteps.tap(host, "Dan Moe");
        host.waitFor(GroupDetailsActivity.class, 5000);
        ChatSteps.waitFor(host, "dan in the group", () -> bob.groupInfo(group).optJSONArray("members").toString().contains(dan.fullId) ? true : null);
        android.widget.ListView rows = (android.widget.ListView) details.findViewById(R.id.group_details_group_participants_list_view);
        ChatSteps.waitFor(host, "dan's row among the members", () -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 4 ? true : null);
        // back on the details, the user's finger on the middle of the Chat button (a touch the window takes) opens the group's chat
        android.view.View chatButton = details.findViewById(R.id.group_details_chat_action_btn);
        OnboardingSteps.assertShown(chatButton);
        int[] at = new int[2];
        chatButton.getLocationInWindow(at);
        float cx = at[0] + chatButton.getWidth() / 2f, cy = at[1] + chatButton.getHeight() / 2f;
        long tap = android.os.SystemClock.uptimeMillis();
        details.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(tap, tap, android.view.MotionEvent.ACTION_DOWN, cx, cy, 0));
        details.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(tap, tap + 50, android.view.MotionEvent.ACTION_UP, cx, cy, 0));
        TimeLineActivity groupChat = chatWith(host, group);
        // 36: from the chat, Group info, Rename, Back: the same chat's bar shows the new name
        ChatSteps.menu(host, R.id.action_group_info);
        GroupDetailsActivity info = host.waitFor(GroupDetailsActivity.class, 5000);
        OnboardingSteps.tap(host, info, R.id.menu_item_edit);
        ChatSteps.waitFor(host, "the rename dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing() ? true : null);
        ChatSteps.typeInDialog(host, R.id.change_name_input, "Weekend away");
        ChatSteps.tapDialogButton(host, DialogInterface.BUTTON_POSITIVE);
        ChatSteps.waitFor(host, "the new name at the server", () -> "Weekend away".equals(bob.groupInfo(group).optString("group_name")) ? true : null);
        assertTrue(ContactSteps.backTo(host, TimeLineActivity.class) == groupChat);
        host.waitUntil(() -> groupChat.findViewById(R.id.title_alt).isShown() && "Weekend away".equals(
                ((android.widget.TextView) groupChat.findViewById(R.id.title_alt)).getText().toString()), 15000, "the new name on the chat's bar");

        // 36, with the domain's view and edit modes: the admin edits the group, whose rows show their
        // Remove button, and a tap on Dan's row opens its menu
        AppHost.serverConfig("featureEnable_switch_view_mode_in_contact_details", true);
        // 36: the group's chat, opened again from the messages, tells the picture change as such and the naming alone as a rename
        ContactSteps.backTo(host, BuddyListActivity.class);
        ChatSteps.openConversation(host, "Weekend");
        String you = chat.getString(R.string.group_details_you);
        ChatSteps.waitForText(host, chat.getString(R.string.text_timeline_group_image_changed, you));
        assertEquals(1, ChatSteps.count(host, chat.getString(R.string.text_timeline_group_name_changed, "Weekend", you)));
        ChatSteps.menu(host, R.id.action_group_info);
        GroupDetailsActivity viewing = host.waitFor(GroupDetailsActivity.class, 5000);
        ChatSteps.menu(host, R.id.action_edit);
        GroupDetailsActivity editing = ChatSteps.waitFor(host, "the group in edit mode", () -> host.top() instanceof GroupDetailsActivity
                && host.top() != viewing ? (GroupDetailsActivity) host.top() : null);
        android.widget.ListView editRows = (android.widget.ListView) editing.findViewById(R.id.group_details_group_participants_list_view);
        ChatSteps.waitForText(host, "Dan Moe");
        android.view.View dansRow = ChatSteps.waitFor(host, "dan's row with its Remove button", () -> {
            for (int i = 0; i < editRows.getChildCount(); i++) {
                android.view.View row = editRows.getChildAt(i);
                if (ChatSteps.find(row, "Dan Moe") != null && row.findViewById(R.id.remParticipantBtn) != null
                        && row.findViewById(R.id.remParticipantBtn).isShown()) {
                    return row;
                }
            }
            return null;
        });
        android.graphics.Rect seen = new android.graphics.Rect();
        assertTrue("dan's row not in sight", dansRow.getLocalVisibleRect(seen));
        // the user's finger lands in the middle of what shows of the row
        long down = android.os.SystemClock.uptimeMillis();
        float x = dansRow.getLeft() + seen.exactCenterX(), y = dansRow.getTop() + seen.exactCenterY();
        editRows.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        editRows.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        ChatSteps.waitFor(host, "dan's menu", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing() && ChatSteps.find(org.robolectric.shadows.ShadowDialog
                .getLatestDialog().getWindow().getDecorView(), editing.getString(R.string.group_details_action_message, "Dan Moe")) != null ? true : null);
    }

    /** Waits until the chat in front is the one with that user or group. */
    private static TimeLineActivity chatWith(AppHost host, String id) {
        return ChatSteps.waitFor(host, "the chat with " + id, () -> host.top() instanceof TimeLineActivity
                && String.valueOf(host.top().getIntent().getStringExtra("buddyUserId")).startsWith(id) ? (TimeLineActivity) host.top() : null);
    }

    /** From the contacts screen's button, a new message with the contact suggested for the start of the name typed as its recipient. */
    private static TimeLineActivity newMessageTo(AppHost host, String name) {
        ChatSteps.sideMenu(host, R.string.navigation_contacts);
        BuddyListActivity contacts = host.waitFor(BuddyListActivity.class, 5000);
        ChatSteps.waitForText(host, name);
        OnboardingSteps.tap(host, contacts, R.id.fab_main_action_btn);
        host.settle(800);
        TimeLineActivity compose = host.waitFor(TimeLineActivity.class, 5000);
        // the user taps the To field and types the start of the name: that contact alone is
        // suggested, its number marked Mobile as the phone's contacts have it (26), and a tap on
        // the suggestion makes the contact the recipient
        android.widget.AutoCompleteTextView to = compose.findViewById(R.id.new_chat_add_contact_auto_complete);
        ChatSteps.touch(to);
        to.setText(name.substring(0, 3));
        android.view.View suggested = ChatSteps.waitFor(host, name + " suggested", () -> to.isPopupShowing() && to.getAdapter().getCount() == 1
                ? ChatSteps.find(org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), name) : null);
        assertEquals(compose.getString(R.string.phone_type_mobile),
                ((android.widget.TextView) suggested.getRootView().findViewById(R.id.new_text_autocomplete_type)).getText().toString());
        ChatSteps.tapView(host, suggested);
        host.settle(800);
        ChatSteps.waitFor(host, name + " in the To box", () -> ChatSteps.find(compose.findViewById(R.id.new_text_to_field_layout), name));
        return compose;
    }
}
