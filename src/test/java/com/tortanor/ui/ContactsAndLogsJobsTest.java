package com.tortanor.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talsatix.ChatManager;
import com.talsatix.ContactFactory;
import com.talsatix.KandyApplication;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.chat.ChatMessageItem;
import com.talsatix.event.MissedVoiceCallEvent;
import com.talsatix.ui.HistoryCallsActivity;
import com.tortanor.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.UUID;

/**
 * Jobs 15, 18, 19, 25 and 47 for one registered user (registration is slow): the home screen's
 * contact tabs, a contact's info and edit screens, and the conversation and call logs built from
 * the events the app stores.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsAndLogsJobsTest {

    private static final String OTHER = "2025550188";
    /** The part of the number that every screen shows, however it formats the number. */
    private static final String SHOWN = "5550188";

    @Test
    public void contactScreensAndLogsShowTheOtherUser() throws Exception {
        AppHost host = AppHost.registerNewUser("US", "2025550166");
        UserId other = new UserId(OTHER + "@" + AppHost.backend().domain, TServiceId.EOFServiceId);

        // 15: the home screen holds the contact tabs that the server's configuration shows
        AppHost.serverConfig("contacts_showAllSection", true, "contacts_showMostRecentSection", true);
        BuddyListActivity home = open(host, new Intent(host.top(), BuddyListActivity.class), BuddyListActivity.class);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) home.findViewById(com.talsatix.R.id.buddy_list_view_pager);
        assertTrue("no contact tabs", pager.getAdapter() != null && pager.getAdapter().getCount() > 0);

        // 18: the contact info screen, as a log entry opens it, shows the contact
        Intent info = new Intent(home, UserProfileActivity.class).putExtra("buddyUserId", other.toString())
                .putExtra("DisplayNameKey", "Ann Other");
        assertTrue("contact info", shows(open(host, info, UserProfileActivity.class), SHOWN));

        // 19: the edit screen resolves the same contact
        Intent edit = new Intent(home, UserProfileEditActivity.class).putExtras(info);
        assertTrue("contact edit", shows(open(host, edit, UserProfileEditActivity.class), SHOWN));

        // 25: a text sent to the contact, as the chat screen sends it, heads the conversation list
        ChatManager.sendMessage(TServiceId.EOFServiceId, ContactFactory.resolveContact(other, "Ann Other"),
                new ChatMessageItem("Hello Ann", "text/plain"));
        host.settle(500);
        assertTrue("conversation list", shows(open(host, new Intent(home, MessageLogActivity.class), MessageLogActivity.class), SHOWN));

        // 47: a missed call, stored as the call manager stores it, is in the call log and history
        MissedVoiceCallEvent missed = new MissedVoiceCallEvent();
        missed.setBuddyCallData(ContactFactory.resolveContact(other, null), 0);
        missed.setUuid(UUID.randomUUID().toString());
        missed.setTimestamp(new Date());
        missed.setUnreadFlag(true);
        KandyApplication.getInstance().getEventNotifier().addEvent(missed);
        host.settle(500);
        assertTrue("call log", shows(open(host, new Intent(home, CallLogActivity.class), CallLogActivity.class), SHOWN));
        assertTrue("call history", shows(open(host, new Intent(home, HistoryCallsActivity.class), HistoryCallsActivity.class), SHOWN));
    }

    private static <T extends Activity> T open(AppHost host, Intent intent, Class<T> type) {
        host.top().startActivity(intent);
        host.settle(800);
        return host.waitFor(type, 5000);
    }

    /** Whether any text on the screen, lists' rows included, contains the given text. */
    private static boolean shows(Activity screen, String text) {
        return shows(screen.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (shows(adapter.getView(i, null, (ViewGroup) view), text)) {
                    return true;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
