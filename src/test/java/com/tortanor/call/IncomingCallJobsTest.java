package com.tortanor.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.ixroto.kandy.api.services.calls.KandyCallState;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.ui.HistoryCallsActivity;
import com.tortanor.AppHost;
import com.tortanor.ui.AudioCallScreenActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * For one registered user: calls from another phone ring on the call screen,
 * or as a notification while the user is away from the app, and are declined or answered there;
 * the in-call controls act on the call (a contact of the phone's takes it over by transfer, once
 * confirmed by name), and the calls page the side menu opens lists the calls by the caller's
 * name (its filter picked in the title bar); a second call answered with Hold and answer is merged
 * with the first into one call.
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

        // 41, declined: the call screen names the caller as the phone's contacts do; the caller learns
        // the call was rejected
        bob.call(CallSteps.me());
        AudioCallScreenActivity ringing = host.waitFor(AudioCallScreenActivity.class, 10000);
        host.waitUntil(() -> CallSteps.find(ringing.getWindow().getDecorView(), "Bob Ray") != null, 5000, "the caller's name");
        // the Do Not Disturb access, allowed at registration, was asked once: not again, nor over home or Answer
        assertEquals("Do Not Disturb questions", 1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.dont_ask_again) != null).count());
        CallSteps.tap(host, R.id.call_screen_incoming_call_reject_btn);
        assertEquals("603", bob.await("callEnd").getJSONObject("sessionParams").getString("statusCode"));
        host.settle(1000);

        // 41, from the notification: with the user away from the app (Back on the home), a call rings as a notification;
        // its Answer button answers it: the caller gets the answer and the call is talking on the call screen
        host.top().onBackPressed();
        host.settle(500);
        JSONObject call = bob.call(CallSteps.me());
        host.tapNotificationAction(callNotification(host), "Answer");
        assertEquals(call.getString("sessionData"), bob.await("respondCallUpdate").getJSONObject("sessionParams").getString("sessionData"));
        host.waitUntil(() -> calls().getActiveCall() != null && calls().getActiveCall().c() == KandyCallState.TALKING, 10000, "talking");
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

        // 47: the calls page (the side menu's Calls) shows the caller's calls, one row each, by the contact's name
        HistoryCallsActivity log = CallSteps.menu(host, R.id.call_log_navigation, HistoryCallsActivity.class);
        host.waitUntil(() -> CallSteps.inSight(log, "Bob Ray"), 10000, "the call's row in sight");
        // its filter shows in the title bar: outgoing calls only hides Bob's, all shows them again
        android.widget.Spinner filter = (android.widget.Spinner) log.findViewById(R.id.spinner);
        CallSteps.pick(host, filter, 2); // Outgoing
        host.waitUntil(() -> !CallSteps.inSight(log, "Bob Ray"), 5000, "only outgoing calls");
        CallSteps.pick(host, filter, 0); // All
        host.waitUntil(() -> CallSteps.inSight(log, "Bob Ray"), 5000, "all calls again");
        // the side menu opened there closes with Back, and the next Back leaves the page
        android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) log.findViewById(R.id.drawer_layout);
        CallSteps.openMenu(host);
        log.onBackPressed();
        host.waitUntil(() -> !drawer.isDrawerOpen(android.support.v4.view.GravityCompat.START), 5000, "the side menu to close");
        assertSame("Back left the calls page with its menu open", log, host.top());
        log.onBackPressed();
        host.waitUntil(() -> host.top() != log, 5000, "the calls page to close");

        // 47: a long press on the calls page picks Bob's unanswered call and a tap his other call;
        // the bar's Delete deletes both once confirmed
        host.settle(500);
        HistoryCallsActivity picking = CallSteps.menu(host, R.id.call_log_navigation, HistoryCallsActivity.class);
        host.waitUntil(() -> CallSteps.inSight(picking, "Unanswered call"), 10000, "the calls' rows in sight");
        CallSteps.longPress(host, "Unanswered call");
        CallSteps.tap(host, "Bob Ray");
        CallSteps.tap(host, R.id.action_delete);
        CallSteps.choose(host, picking.getString(R.string.ok_label));
        host.waitUntil(() -> !CallSteps.inSight(picking, "Bob Ray"), 5000, "Bob's calls deleted");

        // 43, merge: in a talking call with Bob, Carol's call is answered with Hold and answer, and
        // the screen shows both calls' rows by name; Merge calls joins both into one call that talks,
        // titled by both names: each of them is put into it (Bob no longer held); End call ends it for both
        bob.call(CallSteps.me());
        host.waitFor(AudioCallScreenActivity.class, 10000);
        CallSteps.tap(host, R.id.call_screen_incoming_call_answer_btn);
        host.waitUntil(() -> calls().getActiveCall() != null && calls().getActiveCall().c() == KandyCallState.TALKING, 10000, "talking with Bob");
        carol.call(CallSteps.me());
        host.waitUntil(() -> CallSteps.find(host.top().getWindow().getDecorView(), "Hold and answer") != null, 10000, "Carol's call ringing");
        CallSteps.tap(host, "Hold and answer");
        host.waitUntil(() -> calls().getSecondCall() != null && calls().getSecondCall().c() == KandyCallState.TALKING && calls().getFirstCall().r(),
                10000, "talking with Carol, Bob on hold");
        host.waitUntil(() -> CallSteps.inSight(host.top(), "Bob Ray") && CallSteps.inSight(host.top(), "Carol Day"), 30000, "both calls' rows");
        bob.forget();
        carol.forget();
        CallSteps.tap(host, R.id.btnMerge);
        assertTrue("Bob put into the call", bob.await("startCallUpdate").getJSONObject("sessionParams").getString("sdp").contains("a=sendrecv"));
        assertTrue("Carol put into the call", carol.await("startCallUpdate").getJSONObject("sessionParams").getString("sdp").contains("a=sendrecv"));
        host.waitUntil(() -> calls().getCallList().size() == 1 && calls().getActiveCall().c() == KandyCallState.TALKING
                && CallSteps.find(host.top().getWindow().getDecorView(), "On hold") == null, 10000, "one call talking, none on hold");
        host.waitUntil(() -> CallSteps.find(host.top().getWindow().getDecorView(), "Bob Ray, Carol Day") != null, 30000, "both names shown");
        CallSteps.tap(host, R.id.active_call_end_call_btn);
        bob.await("callEnd");
        carol.await("callEnd");
        host.waitUntil(() -> !(host.top() instanceof AudioCallScreenActivity) || host.top().isFinishing(), 10000, "the call screen to close");

        // 43, a second call placed from the call screen: in a talking call with Bob, Contacts → the
        // picker → Carol holds Bob and rings Carol; once she answers, she talks and Bob is on hold
        bob.call(CallSteps.me());
        host.waitUntil(() -> host.top() instanceof AudioCallScreenActivity && !host.top().isFinishing(), 10000, "Bob's call ringing");
        CallSteps.tap(host, R.id.call_screen_incoming_call_answer_btn);
        host.waitUntil(() -> calls().getActiveCall() != null && calls().getActiveCall().c() == KandyCallState.TALKING, 10000, "talking with Bob");
        bob.forget();
        CallSteps.tap(host, R.id.btnContactList);
        host.waitFor(com.tortanor.ui.SelectContactActivity.class, 10000);
        CallSteps.tapRow(host, host.top(), "Carol Day");
        assertTrue("Bob held", bob.await("startCallUpdate").getJSONObject("sessionParams").getString("sdp").contains("a=sendonly"));
        carol.await("call");
        carol.answer();
        host.waitUntil(() -> calls().getSecondCall() != null && calls().getSecondCall().c() == KandyCallState.TALKING && calls().getFirstCall().r(),
                30000, "talking with Carol, Bob on hold");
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
