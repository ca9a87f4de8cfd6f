package com.tortanor.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.widget.TextView;

import com.talsatix.R;
import com.talsatix.RingtonePlayer;
import com.tortanor.AppHost;
import com.tortanor.ui.BaseSettingsActivity.SettingItem;
import com.tortanor.ui.NotificationSettingsActivity;
import com.tortanor.ui.settings.SettingsSteps;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * For one user whose contact Bob uses the app: history from before the
 * install, the conversations, texts each way in the chat, their receipts and typing, the chat's text
 * size and media download (Always), and a text notified while the app is in the background, with the
 * message tone and vibration (54) chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    private static final String ME = "2025550501", BOB = "2025550502";

    @Test
    public void textsGoEachWayWithTheirReceipts() throws Exception {
        AppHost.pointAtBackend();
        Peer myOldPhone = Peer.signUp(ME), bob = Peer.signUp(BOB);
        String before = bob.text(myOldPhone.fullId, "hello from before");
        bob.groupText(bob.group("Trip", myOldPhone.fullId), "who drives?");
        myOldPhone.ack(myOldPhone.inbox());
        ChatSteps.phoneContact("Bob Lee", "+1 202-555-0502");
        AppHost.otherApps = AppHost::userAllowsPermissions;
        AppHost host = AppHost.registerNewUser("US", ME);

        // 34, 25: the conversation from before the install comes back with history sync and shows
        // in the conversations with its last text
        ChatSteps.openConversation(host, "hello from before");
        ChatSteps.waitForText(host, "hello from before");
        // the chat's title names Bob as the phone's contacts do, once
        assertTitleShownOnce(host, "Bob Lee");

        // 26: a text to Bob reaches his phone; his reply shows in the chat
        ChatSteps.send(host, "hi bob");
        JSONObject sent = ChatSteps.waitFor(host, "the text at bob", () -> bob.receivedText("hi bob"));
        String reply = bob.text(ChatSteps.me(), "are you there?");
        ChatSteps.waitForText(host, "are you there?");
        // 33: the phone takes Bob's text as received (chat acks on in the bundled settings): Bob sees it delivered
        ChatSteps.waitFor(host, "bob told his text was delivered", () -> bob.receipt("chatRemoteAck", reply));
        ChatSteps.waitFor(host, "bob told his text was read", () -> bob.receipt("chatRead", reply));

        // 33: Bob types, stops, gets the text and reads it: the chat shows him typing, then the text read
        bob.typing(ChatSteps.me(), true);
        ChatSteps.waitFor(host, "bob typing", () -> ChatSteps.find(host.top().getWindow().getDecorView(), null, host.top().getString(R.string.typing_text)));
        bob.typing(ChatSteps.me(), false);
        bob.ack(bob.inbox());
        // Bob reads it while the user has his info (from the chat's menu) in front; back on the chat, the read mark shows
        ChatSteps.menu(host, R.id.action_info);
        host.waitFor(com.tortanor.ui.UserProfileActivity.class, 5000);
        String hi = sent.getString("UUID");
        bob.read(hi);
        ChatSteps.waitFor(host, "the read status stored", () -> ((com.talsatix.event.ChatMessage) com.talsatix.contacts.db.phones.EventsTable
                .getEventByUuid(hi)).getStatusValue() == com.talsatix.event.ChatMessage.MessageStatus.READ.toInt() ? true : null);
        host.top().onBackPressed();
        host.waitFor(com.tortanor.ui.TimeLineActivity.class, 5000);
        ChatSteps.waitFor(host, "the read mark", () -> ChatSteps.statusOf(host, "hi bob") == R.drawable.storyline_read ? true : null);

        // 25: back in the conversations, Bob's row shows his last text, and no unread count: his texts were read in his open chat
        host.top().onBackPressed();
        host.settle(800);
        ChatSteps.waitForText(host, "are you there?");
        assertEquals(0, ChatSteps.count(ChatSteps.rowOf(host, "are you there?"), R.id.txtCount));
        // a text that comes while the conversations are in front shows there
        bob.text(ChatSteps.me(), "one more thing");
        ChatSteps.waitForText(host, "one more thing");
        // 34: the group conversation from before the install is there under the group's name, which titles its chat
        ChatSteps.tap(host, "Trip");
        host.waitFor(com.tortanor.ui.TimeLineActivity.class, 5000);
        ChatSteps.waitForText(host, "who drives?");
        assertTitleShownOnce(host, "Trip");
        host.top().onBackPressed();
        host.settle(500);

        // 39: the text size chosen in the message settings is there on reopening them, and Bob's texts show in it
        android.content.Intent messageSettings = new android.content.Intent(host.top(), com.tortanor.ui.MessageSettingsActivity.class);
        ((android.widget.SeekBar) ChatSteps.open(host, messageSettings, com.tortanor.ui.MessageSettingsActivity.class).findViewById(R.id.editTextSizeSeekBar)).setProgress(8);
        host.top().onBackPressed();
        host.settle(500);
        assertEquals(8, ((android.widget.SeekBar) ChatSteps.open(host, messageSettings, com.tortanor.ui.MessageSettingsActivity.class).findViewById(R.id.editTextSizeSeekBar)).getProgress());
        host.top().onBackPressed();
        host.settle(500);
        ChatSteps.tap(host, "one more thing");
        host.waitFor(com.tortanor.ui.TimeLineActivity.class, 5000);
        ChatSteps.waitForText(host, "one more thing");
        assertEquals(22 * host.top().getResources().getDisplayMetrics().scaledDensity,
                ((TextView) ChatSteps.find(host.top().getWindow().getDecorView(), "one more thing")).getTextSize(), 0.01f);
        host.top().onBackPressed();
        host.settle(500);
        // 39: with Always picked for media, Bob's two pictures that come while the conversations
        // show are on the phone when the user opens the chat
        ChatSteps.open(host, messageSettings, com.tortanor.ui.MessageSettingsActivity.class);
        com.tortanor.call.CallSteps.tap(host, R.id.mediaAllItem);
        host.top().onBackPressed();
        host.settle(500);
        byte[] picture = java.nio.file.Files.readAllBytes(ChatMediaJobsTest.picture("dog.png").toPath());
        SharedMediaJobTest.send(bob, ChatSteps.me(), "image", "image/png", "dog.png", picture);
        SharedMediaJobTest.send(bob, ChatSteps.me(), "image", "image/png", "cat.png", picture);
        host.settle(500);
        ChatSteps.tap(host, "Bob Lee");
        host.waitFor(com.tortanor.ui.TimeLineActivity.class, 5000);
        ChatSteps.waitFor(host, "bob's pictures on the phone", () -> ChatMediaJobsTest.fetched(".png") == 2 ? true : null);
        host.top().onBackPressed();
        host.settle(500);

        // 71: a text that comes while the app is in the background is notified under Bob's name,
        // with the message tone and vibration the notification settings hold (both on)
        host.leave();
        bob.text(ChatSteps.me(), "still there?");
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification shown = ChatSteps.waitFor(host, "the text's notification", () -> shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> String.valueOf(n.extras.get(Notification.EXTRA_TEXT)).equals("still there?")).findFirst().orElse(null));
        assertEquals("Bob Lee", String.valueOf(shown.extras.get(Notification.EXTRA_TITLE)));
        android.app.NotificationChannel channel = notifications.getNotificationChannel(shown.getChannelId());
        assertEquals(RingtonePlayer.getInstance().getRingtoneUri(), channel.getSound());
        assertTrue("vibrates", channel.shouldVibrate());

        // 54: with message tones and vibration turned off in the notification settings, Bob's next
        // text is notified without them
        host.comeBack();
        SettingsSteps.tapRow(host, SettingsSteps.settings(host), SettingItem.MORE_SETTINGS_NOTIFICATION);
        NotificationSettingsActivity tones = host.waitFor(NotificationSettingsActivity.class, 5000);
        SettingsSteps.tapRow(host, tones, SettingItem.MORE_SETTINGS_NOTIFICATION_CONVERSATION_TONES);
        SettingsSteps.tapRow(host, tones, SettingItem.MORE_SETTINGS_NOTIFICATION_MESSAGE_VIBRATE);
        host.leave();
        bob.text(ChatSteps.me(), "and now?");
        Notification quiet = ChatSteps.waitFor(host, "the next text's notification", () -> shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> String.valueOf(n.extras.get(Notification.EXTRA_TEXT)).equals("and now?")).findFirst().orElse(null));
        channel = notifications.getNotificationChannel(quiet.getChannelId());
        assertEquals(null, channel.getSound());
        assertFalse("vibrates", channel.shouldVibrate());

        // 25: a long press in the conversations picks the group's, and the bar's Delete deletes it
        // once confirmed; Bob's stays
        host.comeBack();
        tones.onBackPressed();
        host.settle(500);
        host.top().onBackPressed();
        host.settle(500);
        com.tortanor.call.CallSteps.menu(host, R.id.messages_navigation, com.talsatix.ui.HistoryLogsActivity.class);
        ChatSteps.waitForText(host, "Trip");
        com.tortanor.call.CallSteps.longPress(host, "Trip");
        com.tortanor.call.CallSteps.tap(host, R.id.action_delete);
        ChatSteps.tapDialogButton(host, android.content.DialogInterface.BUTTON_POSITIVE);
        host.waitUntil(() -> !ChatSteps.shows(host, "Trip"), 5000, "the group's conversation deleted");
        assertTrue("Bob's conversation", ChatSteps.shows(host, "Bob Lee"));
        // Bob's chat shows its title once too
        ChatSteps.tap(host, "Bob Lee");
        host.waitFor(com.tortanor.ui.TimeLineActivity.class, 5000);
        ChatSteps.waitForText(host, "and now?");
        assertTitleShownOnce(host, "Bob Lee");
    }

    /** The screen in front, once drawn, shows its title once, in its action bar or in its title bar. */
    private static void assertTitleShownOnce(AppHost host, String title) {
        host.settle(1000);
        java.util.ArrayList<android.view.View> shown = new java.util.ArrayList<>();
        host.top().getWindow().getDecorView().findViewsWithText(shown, title, android.view.View.FIND_VIEWS_WITH_TEXT);
        shown.removeIf(v -> !v.isShown() || v.getHeight() == 0);
        assertEquals("the title shown " + shown.size() + " times", 1, shown.size());
    }
}
