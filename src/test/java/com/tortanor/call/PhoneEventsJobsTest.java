package com.tortanor.call;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.talsatix.R;
import com.talsatix.ui.HistoryLogsActivity;
import com.tortanor.AppHost;
import com.tortanor.ui.AudioCallScreenActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * For one registered user: a phone-network call during an app call holds the app
 * call and its end resumes it; a call that rings in the background is notified by the caller's
 * name, and once missed shows a notification, by her name, whose tap opens the log of it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneEventsJobsTest {
    private Phone bob;
    private Phone carol;

    @After
    public void tearDown() throws Exception {
        if (bob != null) bob.closeBlocking();
        if (carol != null) carol.closeBlocking();
    }

    @Test
    public void phoneCallHoldsTheAppCallAndAMissedCallsNotificationOpensItsLog() throws Exception {
        bob = Phone.register("2025550702");
        carol = Phone.register("2025550703");
        CallSteps.phoneContact("Carol Day", "2025550703");
        AppHost host = CallSteps.start("2025550701");
        Context app = RuntimeEnvironment.getApplication();

        // 44: in an app call, the phone's own call is answered: the app call is held; when the
        // phone call ends the app call goes on
        bob.call(CallSteps.me());
        host.waitFor(AudioCallScreenActivity.class, 10000);
        CallSteps.tap(host, R.id.call_screen_incoming_call_answer_btn);
        bob.await("respondCallUpdate");
        host.settle(500);
        bob.forget();
        AppHost.incomingCall("+12025550999");
        AppHost.answerCall();
        assertTrue("held", bob.await("startCallUpdate").getJSONObject("sessionParams").getString("sdp").contains("a=sendonly"));
        host.settle(1000);
        bob.forget();
        AppHost.endCall();
        assertTrue("resumed", bob.await("startCallUpdate").getJSONObject("sessionParams").getString("sdp").contains("a=sendrecv"));
        host.settle(500);
        CallSteps.tap(host, R.id.active_call_end_call_btn);
        bob.await("callEnd");
        host.settle(2000);

        // 71: a call that rings while the app is in the background shows its full-screen
        // notification under the caller's name; given up, it is notified as missed, by her name;
        // tapping that notification (after the ringing call's own has gone) opens the log
        host.leave();
        JSONObject call = carol.call(CallSteps.me());
        host.settle(1500);
        assertTrue("the ringing call's notification", notification(app, Notification.EXTRA_TITLE, "Carol Day") != null);
        carol.gateway("DELETE", "callControl/callSessions/" + call.getString("sessionData"), null);
        host.settle(2000);
        Notification missed = notification(app, Notification.EXTRA_TEXT, "Carol Day");
        assertTrue("a missed call notification", missed != null);
        host.tapNotification(missed);
        host.waitFor(HistoryLogsActivity.class, 10000);
    }

    /** The notification the phone shows with that text in that part, or null. */
    private static Notification notification(Context app, String part, String text) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (String.valueOf(n.extras.get(part)).contains(text)) return n;
        }
        return null;
    }
}
