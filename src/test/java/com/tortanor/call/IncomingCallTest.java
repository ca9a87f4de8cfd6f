package com.tortanor.call;

import com.tortanor.sdk.SdkSteps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixroto.kandy.api.services.calls.k;
import com.talsatix.IncomingCallService;
import com.tortanor.ui.AudioCallScreenActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class IncomingCallTest extends CallJobsTest {

    /** Job 41: a call from the other phone rings in the app; accepted there, the caller gets the answer. */
    @Test
    public void incomingCallRingsAndIsAnswered() throws Exception {
        JSONObject start = SdkSteps.await("the app's gateway registration", () -> {
            JSONObject r = bob.gatewayQuietly("POST", "callControl", Phone.request("callStart", me));
            return r.optInt("statusCode") == 0 ? r : null;
        });
        assertEquals(k.RINGING, SdkSteps.await("ringing", () -> calls().getActiveCall() == null ? null : calls().getActiveCall().c()));
        // the app is in the background: the incoming call service shows the call with its actions
        Intent ringing = SdkSteps.await("the incoming call service", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        IncomingCallService service = Robolectric.buildService(IncomingCallService.class, ringing).create().startCommand(0, 1).get();
        Intent accept = null;
        for (android.app.Notification.Action a : shadowOf(service).getLastForegroundNotification().actions) {
            Intent i = shadowOf(a.actionIntent).getSavedIntent();
            if ("CALL_ACCEPT".equals(i.getAction())) accept = i;
        }
        Robolectric.buildActivity(AudioCallScreenActivity.class, accept).setup();
        JSONObject answer = bob.await("respondCallUpdate");
        assertEquals(start.getString("sessionData"), answer.getJSONObject("sessionParams").getString("sessionData"));
    }
}
