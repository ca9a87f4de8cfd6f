package com.tortanor.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.talsatix.R;
import com.tortanor.AppHost;
import com.tortanor.sdk.SdkSteps;
import com.tortanor.ui.GroupDetailsActivity;
import com.tortanor.ui.TimeLineActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** For one registered user: a group another phone made holds a chat (its sender named after a 1:1 chat with him), and is renamed and left. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatJobsTest {

    @Test
    public void groupChatIsRenamedAndLeft() throws Exception {
        // the phone's book holds Bob as its user saved him, without the country code
        ChatSteps.phoneContact("Bob Stone", "202-555-0402");
        AppHost.otherApps = AppHost::userAllowsPermissions;
        AppHost host = AppHost.registerNewUser("US", "2025550401");
        String me = ChatSteps.me();
        Peer bob = Peer.signUp("2025550402"), carol = Peer.signUp("2025550403");
        String group = bob.group("Trip", me, carol.fullId);
        bob.groupText(group, "who drives?");

        // The group and its message show in the conversations, with an unread count; its chat shows the message
        ChatSteps.sideMenu(host, R.string.navigation_messages);
        ChatSteps.waitFor(host, "the group's unread count", () -> ChatSteps.shows(host, "Trip")
                && ChatSteps.count(ChatSteps.rowOf(host, "Trip"), R.id.txtCount) == 1 ? true : null);
        ChatSteps.tap(host, "Trip");
        TimeLineActivity chat = host.waitFor(TimeLineActivity.class, 5000);
        ChatSteps.waitForText(host, "who drives?");
        ChatSteps.send(host, "I do");
        assertEquals(group, ChatSteps.waitFor(host, "the reply at bob", () -> bob.receivedText("I do")).getString("group_id"));

        // 71: back in the conversations, a group text is notified under the group's name
        chat.onBackPressed();
        host.settle(800);
        // 25: read in its chat, the group keeps no unread count, the notice of Carol and the user joining it included
        ChatSteps.waitFor(host, "no unread count on the group", () -> ChatSteps.shows(host, "Trip")
                && ChatSteps.count(ChatSteps.rowOf(host, "Trip"), R.id.txtCount) == 0 ? true : null);
        bob.groupText(group, "at eight");
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification shown = ChatSteps.waitFor(host, "the group text's notification", () -> shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> String.valueOf(n.extras.get(Notification.EXTRA_TEXT)).equals("at eight")).findFirst().orElse(null));
        assertEquals("Trip", String.valueOf(shown.extras.get(Notification.EXTRA_TITLE)));
        // and so is the notice of Carol and the user joining it, which came while its chat was not open
        Notification notice = ChatSteps.waitFor(host, "the joining's notification", () -> shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> String.valueOf(n.extras.get(Notification.EXTRA_TEXT)).contains(carol.phone)).findFirst().orElse(null));
        assertEquals("Trip", String.valueOf(notice.extras.get(Notification.EXTRA_TITLE)));
        // 34: the user opens the 1:1 chat with Bob (which fetches his profile); back in the group,
        // his message still shows his name
        bob.text(me, "just us");
        ChatSteps.openConversation(host, "just us");
        host.settle(2000);
        host.top().onBackPressed();
        host.settle(800);
        ChatSteps.openConversation(host, "Trip");
        ChatSteps.waitForText(host, "who drives?");
        assertTrue("Bob's name on his group message", ChatSteps.shows(host, "Bob Stone"));

        // 36: the group's details list its three members (the user once, Bob by his name in the book), rename it and leave it
        ChatSteps.menu(host, R.id.action_group_info);
        GroupDetailsActivity details = host.waitFor(GroupDetailsActivity.class, 5000);
        ChatSteps.waitForText(host, "You");
        assertEquals(1, ChatSteps.count(host, host.top().getString(R.string.group_details_you)));
        assertTrue(ChatSteps.shows(host, "Bob Stone"));
        com.tortanor.ui.register.OnboardingSteps.tap(host, details, R.id.menu_item_edit);
        host.settle(500);
        ChatSteps.typeInDialog(host, R.id.change_name_input, "Holiday");
        ChatSteps.tapDialogButton(host, android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("Holiday", ChatSteps.waitFor(host, "the new name at the server", () -> {
            JSONObject g = bob.groupInfo(group);
            return g != null && "Holiday".equals(g.optString("group_name")) ? "Holiday" : null;
        }));
        ChatSteps.tap(host, host.top().getString(R.string.group_details_leave));
        // the confirmation asks, and the user confirms
        ChatSteps.tapDialogButton(host, android.content.DialogInterface.BUTTON_POSITIVE);
        ChatSteps.waitFor(host, "the user to have left", () -> {
            JSONArray members = bob.groupInfo(group).optJSONArray("members");
            return members.toString().contains(me) ? null : true;
        });
        assertTrue(bob.received("chatGroupLeave") != null);
    }
}
