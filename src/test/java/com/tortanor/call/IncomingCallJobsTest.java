package com.tortanor.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixroto.kandy.api.services.calls.k;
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

/**
 * Jobs 41, 43 and 47 for one registered user: calls from another phone ring on the call screen,
 * are declined or answered there, the in-call controls act on the call (a contact of the phone's
 * takes it over by transfer), and the call log lists the answered call.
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
        CallSteps.phoneContact("Carol Day", "2025550403");
        AppHost host = CallSteps.start("2025550401");
        AppHost.serverConfig("enable_buddy_list_view_pager", true); // the contacts' sections as tabs
        bob = Phone.register("2025550402");

        // 41, declined: the caller learns the call was rejected
        bob.call(CallSteps.me());
        AudioCallScreenActivity ringing = host.waitFor(AudioCallScreenActivity.class, 10000);
        CallSteps.tap(host, R.id.call_screen_incoming_call_reject_btn);
        assertEquals("603", bob.await("callEnd").getJSONObject("sessionParams").getString("statusCode"));
        host.settle(1000);

        // 41, answered: the caller gets the answer and the call is talking
        JSONObject call = bob.call(CallSteps.me());
        host.waitUntil(() -> host.top() != ringing && host.top() instanceof AudioCallScreenActivity, 10000, "the call screen");
        CallSteps.tap(host, R.id.call_screen_incoming_call_answer_btn);
        assertEquals(call.getString("sessionData"), bob.await("respondCallUpdate").getJSONObject("sessionParams").getString("sessionData"));
        host.waitUntil(() -> calls().getActiveCall() != null && calls().getActiveCall().c() == k.TALKING, 10000, "talking");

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
        CallSteps.choose(host, host.top().getString(R.string.ok_label));
        assertEquals(bob.fullId, carol.await("call").getJSONObject("callNotificationParams").getString("callerDisplayNumber"));
        carol.answer();
        assertEquals(carol.fullId, bob.await("respondCallUpdate").getJSONObject("callNotificationParams").getString("calleeDisplayNumber"));
        host.waitUntil(() -> !(host.top() instanceof AudioCallScreenActivity) || host.top().isFinishing(), 10000, "the call screen to close");

        // 47: the call log lists the answered call
        HistoryCallsActivity log = CallSteps.menu(host, R.id.call_log_navigation, HistoryCallsActivity.class);
        host.settle(1000);
        assertTrue("the call log lists the call", CallSteps.listShows(log, "2025550402"));
    }

    private static com.talsatix.CallManager calls() {
        return KandyApplication.getInstance().getCallManager();
    }
}
