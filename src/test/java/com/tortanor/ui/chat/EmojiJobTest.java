/*
 * Runs a 1:1 chat through the app under Robolectric, each test first calling openChatWithBob to
 * reach the chat screen. The first run signs Bob up, saves him as a phone contact and registers
 * the user; later tests reuse those ids from static fields and only launch the app. Bob then texts
 * the user, and the conversation opened from that text is the chat under test. The tests check
 * that a picked emoji is shown as one icon and reaches Bob, that bracketed text before an emoji
 * leaves it drawn, and that a blank text sends nothing.
 */
package com.tortanor.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.talsatix.R;
import com.tortanor.AppHost;
import com.tortanor.ui.TimeLineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** In a 1:1 chat with Bob: an emoji picked on the chat's emoji keyboard is sent; a blank text is not. */
@RunWith(RobolectricTestRunner.class)
public class EmojiJobTest {

    private static final String GRIN = "\uD83D\uDE00";

    /** Bob, and the app user's id once signed up: both stay from one test to the next, as the app's data does. */
    private static Peer bob;
    private static String me;
    private AppHost host;
    private TimeLineActivity chat;

    /** The app's user, whose contact Bob uses the app too, opens the chat Bob started. */
    private void openChatWithBob() throws Exception {
        AppHost.pointAtBackend();
        AppHost.otherApps = AppHost::userAllowsPermissions;
        // me is set only after a registration, so a non-null value means an earlier test already
        // made the user and Bob.
        if (me != null) {
            host = AppHost.launch(1000);
        } else {
            bob = Peer.signUp("2025553202");
            ChatSteps.phoneContact("Bob Lee", "+1 202-555-3202");
            host = AppHost.registerNewUser("US", "2025553201");
            me = ChatSteps.me();
        }
        // Bob's text gives the messages list a row showing it, which openConversation waits for
        // and taps.
        bob.text(me, "hi there");
        chat = ChatSteps.openConversation(host, "hi there");
    }

    @Test
    public void pickedEmojiIsSent() throws Exception {
        openChatWithBob();
        com.tortanor.call.CallSteps.tap(host, R.id.emoji);
        host.settle(500);
        PopupWindow keyboard = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("the emoji keyboard opens", keyboard);
        // The first child of the grid is the first emoji cell; the check below expects it to put
        // GRIN in the field.
        GridView page = (GridView) keyboard.getContentView().findViewById(R.id.emoticons_pager).findViewById(R.id.emoticons_grid);
        ChatSteps.tapView(host, page.getChildAt(0).findViewById(R.id.item));
        EditText field = (EditText) chat.findViewById(R.id.etChatSend);
        assertEquals(GRIN, field.getText().toString());
        assertEquals("the emoji drawn as its icon", 1, field.getText().getSpans(0, field.length(), ImageSpan.class).length);
        com.tortanor.call.CallSteps.tap(host, R.id.btnChatSend);
        host.settle(800);
        // waitFor polls receivedText until it is non-null, failing after 15 seconds.
        ChatSteps.waitFor(host, "the emoji at bob", () -> bob.receivedText(GRIN));
    }

    @Test
    public void emojiAfterLongBracketedTextIsDrawn() throws Exception {
        openChatWithBob();
        ChatSteps.type(chat, R.id.etChatSend, "[sent from my phone] " + GRIN);
        host.settle(500);
        EditText field = (EditText) chat.findViewById(R.id.etChatSend);
        assertEquals("[sent from my phone] " + GRIN, field.getText().toString());
        assertEquals("the emoji drawn as its icon", 1, field.getText().getSpans(0, field.length(), ImageSpan.class).length);
    }

    @Test
    public void blankTextIsNotSent() throws Exception {
        openChatWithBob();
        ExpandableListView rows = (ExpandableListView) chat.findViewById(android.R.id.list);
        // Counts are read before typing, so equal counts afterwards mean no row was added and
        // nothing reached Bob.
        int shown = rows.getExpandableListAdapter().getGroupCount(), waiting = bob.inbox().length();
        ChatSteps.type(chat, R.id.etChatSend, "   ");
        host.settle(2000);
        // CallSteps.tap returns false when the button is not in sight, as tapView reads it, so
        // Send must not be tappable for a blank text.
        assertFalse("Send offered for a blank text", com.tortanor.call.CallSteps.tap(host, chat.findViewById(R.id.btnChatSend)));
        assertEquals("rows in the chat", shown, rows.getExpandableListAdapter().getGroupCount());
        assertEquals("messages at bob", waiting, bob.inbox().length());
    }
}
