package com.tortanor.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;

import com.ixroto.kandy.api.services.calls.k;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.ui.HistoryCallsActivity;
import com.tortanor.AppHost;
import com.tortanor.ui.AudioCallScreenActivity;
import com.tortanor.ui.CallLogActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 41, 43 and 47 for one registered user: calls from another phone ring on the call screen,
 * or as a notification while the user is away from the app, and are declined or answered there;
 * the in-call controls act on the call (a contact of the phone's takes it over by transfer, once
 * confirmed by name), and the calls page (its filter in the title bar) and call log list the
 * calls by the caller's name.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallJobsTest {
    private Phone bob, carol;

    @After
    public void tearDown() throws Exception {
        if (bob != null) bob.closeBlocking();
        if (carol != null) carol.closeBlocking();
    }

    @Test
    public void incomingCallIsDeclinedThenAnsweredControlledTransferredAndLogged() throws Exception {
        carol = Phone.register("2025550403");
        bob = Phone.register("2025550402");
        CallSteps.phoneContact("Carol Day", "2025550403");
        CallSteps.phoneContact("Bob Ray", "2025550402");
        AppHost host = CallSteps.start("2025550401");
        AppHost.serverConfig("enable_buddy_list_view_pager", true); // the contacts' sections as tabs

        // 41, declined: the call screen names the caller as the phone's contacts do; the caller learns
        // the call was rejected
        bob.call(CallSteps.me());
        AudioCallScreenActivity ringing = host.waitFor(AudioCallScreenActivity.class, 10000);
        host.waitUntil(() -> CallSteps.find(ringing.getWindow().getDecorView(), "Bob Ray") != null, 5000, "the caller's name");
        // the Do Not Disturb access, allowed at registration, is not asked again over home or Answer
        assertFalse("the Do Not Disturb question", ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d.isShowing() && d.findViewById(R.id.dont_ask_again) != null));
        CallSteps.tap(host, R.id.call_screen_incoming_call_reject_btn);
        assertEquals("603", bob.await("callEnd").getJSONObject("sessionParams").getString("statusCode"));
        host.settle(1000);

        // 41, from the notification: with the user away from the app, a call rings as a notification;
        // its Answer button answers it: the caller gets the answer and the call is talking on the call screen
        host.leave();
        JSONObject call = bob.call(CallSteps.me());
        host.tapNotificationAction(callNotification(host), "Answer");
        assertEquals(call.getString("sessionData"), bob.await("respondCallUpdate").getJSONObject("sessionParams").getString("sessionData"));
        host.waitUntil(() -> calls().getActiveCall() != null && calls().getActiveCall().c() == k.TALKING, 10000, "talking");
        host.waitFor(AudioCallScreenActivity.class, 5000);

        // 43: mute mutes the call; hold holds it at the other side, and the same button resumes it
        CallSteps.tap(host, R.id.btnMute);
        assertTrue("muted", calls().getActiveCall().t());
        CallSteps.tap(host, R.id.active_call_hold_btn);
        assertTrue("held", bob.await("startCallUpdate").getJSONObject("sessionParams").getString("sdp").contains("a=sendonly"));
        host.waitUntil(() -> calls().getActiveCall().r(), 10000, "the call on hold");

        // 43, transfer: the held call goes on to a contact picked for it, once confirmed; the caller
        // is put through to her and the call leaves the app, whose screen then closes
        bob.forget();
        CallSteps.tap(host, R.id.btnTransfer);
        CallSteps.tapTab(host, "All");
        CallSteps.tapRow(host, host.top(), "Carol Day");
        assertTrue("the confirmation names her", CallSteps.find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "to Carol Day?") != null);
        CallSteps.choose(host, host.top().getString(R.string.ok_label));
        assertEquals(bob.fullId, carol.await("call").getJSONObject("callNotificationParams").getString("callerDisplayNumber"));
        carol.answer();
        assertEquals(carol.fullId, bob.await("respondCallUpdate").getJSONObject("callNotificationParams").getString("calleeDisplayNumber"));
        host.waitUntil(() -> !(host.top() instanceof AudioCallScreenActivity) || host.top().isFinishing(), 10000, "the call screen to close");

        // 47: the calls page shows the caller's calls, one row each, by the contact's name, and so
        // does the call log (which the Calls row of the log screens' side menu opens, as here)
        HistoryCallsActivity log = CallSteps.menu(host, R.id.call_log_navigation, HistoryCallsActivity.class);
        host.waitUntil(() -> CallSteps.inSight(log, "Bob Ray"), 10000, "the call's row in sight");
        // its filter shows in the title bar: outgoing calls only hides Bob's, all shows them again
        android.widget.Spinner filter = (android.widget.Spinner) log.findViewById(R.id.spinner);
        assertTrue("the calls filter in sight", filter.isShown());
        filter.setSelection(2); // Outgoing
        host.waitUntil(() -> !CallSteps.inSight(log, "Bob Ray"), 5000, "only outgoing calls");
        filter.setSelection(0); // All
        host.waitUntil(() -> CallSteps.inSight(log, "Bob Ray"), 5000, "all calls again");
        log.startActivity(new Intent(log, CallLogActivity.class));
        CallLogActivity callLog = host.waitFor(CallLogActivity.class, 5000);
        host.waitUntil(() -> CallSteps.inSight(callLog, "Bob Ray"), 10000, "the call in the call log");

        // 47: with the domain's action bar and multi-select on, a long press on the calls page picks
        // Bob's unanswered call and a tap his other call; the bar's Delete deletes both once confirmed
        AppHost.serverConfig("use_action_bar", true, "enabled_multiselection", true);
        callLog.onBackPressed();
        host.settle(500);
        HistoryCallsActivity picking = CallSteps.menu(host, R.id.call_log_navigation, HistoryCallsActivity.class);
        host.waitUntil(() -> CallSteps.inSight(picking, "Unanswered call"), 10000, "the calls' rows in sight");
        CallSteps.longPress(host, "Unanswered call");
        CallSteps.tap(host, "Bob Ray");
        CallSteps.tap(host, R.id.action_delete);
        CallSteps.choose(host, picking.getString(R.string.ok_label));
        host.waitUntil(() -> !CallSteps.inSight(picking, "Bob Ray"), 5000, "Bob's calls deleted");
    }

    /** The incoming call's notification, once the phone shows it. */
    private static Notification callNotification(AppHost host) {
        host.waitUntil(() -> CallSteps.callNotification() != null, 10000, "the call's notification");
        return CallSteps.callNotification();
    }

    private static com.talsatix.CallManager calls() {
        return KandyApplication.getInstance().getCallManager();
    }
}
