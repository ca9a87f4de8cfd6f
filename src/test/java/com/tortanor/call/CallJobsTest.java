package com.tortanor.call;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.ixroto.kandy.api.services.calls.b;
import com.ixroto.kandy.api.services.calls.k;
import com.ixroto.mobile.ServiceProvider;
import com.talsatix.CallManager;
import com.talsatix.IncomingCallService;
import com.talsatix.KandyApplication;
import com.talsatix.contacts.ContactsActionsHelper;
import com.tortanor.AppHost;
import com.tortanor.ui.AudioCallScreenActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 40-43: app calls between the app and another phone, through the call gateway. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    private String me;
    private Phone bob;

    @Before
    public void setUp() throws Exception {
        // the SDK's native-library check: its first call in this process is refused
        java.lang.reflect.Field made = ServiceProvider.class.getDeclaredField("instance");
        made.setAccessible(true);
        if (made.get(null) == null) AppHost.meetLibraryCheck();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // the phone is on Wi-Fi (calls over a slow mobile network are ignored)
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        me = CallSteps.login();
        bob = Phone.provision("bob" + System.nanoTime());
    }

    @After
    public void tearDown() throws Exception {
        bob.closeBlocking();
    }

    private static CallManager calls() {
        return KandyApplication.getInstance().getCallManager();
    }

    /** Opens the call screen the app asked for. */
    private static AudioCallScreenActivity callScreen() {
        Intent started = CallSteps.await("the call screen", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return Robolectric.buildActivity(AudioCallScreenActivity.class, started).setup().get();
    }

    /** Calls bob from the app as the contact screens do; bob answers. Returns the app's call, talking. */
    private b callBob() throws Exception {
        ContactsActionsHelper.establishVoipCall(bob.fullId, false, RuntimeEnvironment.getApplication(), "Bob", true);
        callScreen();
        JSONObject offer = bob.await("call");
        assertEquals(me, offer.getJSONObject("callNotificationParams").getString("callerDisplayNumber"));
        bob.gateway("PUT", "callControl/callSessions/" + offer.getJSONObject("sessionParams").getString("sessionData"),
                Phone.request("callAnswer", null));
        return CallSteps.await("talking", () -> calls().getActiveCall() != null && calls().getActiveCall().c() == k.TALKING
                ? calls().getActiveCall() : null);
    }

    /** Job 40: the callee is offered the call; once it answers, the app is talking to it. */
    @Test
    public void outgoingCallIsOfferedAndAnswered() throws Exception {
        assertEquals(bob.fullId, callBob().e().a());
    }

    /** Job 41: a call from the other phone rings in the app; accepted there, the caller gets the answer. */
    @Test
    public void incomingCallRingsAndIsAnswered() throws Exception {
        JSONObject start = CallSteps.await("the app's gateway registration", () -> {
            JSONObject r = bob.gatewayQuietly("POST", "callControl", Phone.request("callStart", me));
            return r.optInt("statusCode") == 0 ? r : null;
        });
        assertEquals(k.RINGING, CallSteps.await("ringing", () -> calls().getActiveCall() == null ? null : calls().getActiveCall().c()));
        // the app is in the background: the incoming call service shows the call with its actions
        Intent ringing = CallSteps.await("the incoming call service", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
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

    /** Job 43: hold sends a call update to the other side; hanging up ends the call there. */
    @Test
    public void heldCallUpdatesAndHangupEndsItForTheOtherSide() throws Exception {
        callBob();
        calls().hold(null);
        bob.await("startCallUpdate");
        calls().hangupActiveCall();
        bob.await("callEnd");
    }
}
