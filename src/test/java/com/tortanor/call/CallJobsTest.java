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

    /** Job 40: the callee is offered the call; once it answers, the app is talking. */
    @Test
    public void outgoingCallIsOfferedAndAnswered() throws Exception {
        ContactsActionsHelper.establishVoipCall(bob.fullId, false, RuntimeEnvironment.getApplication(), "Bob", true);
        callScreen();
        JSONObject offer = bob.await("call");
        assertEquals(me, offer.getJSONObject("callNotificationParams").getString("callerDisplayNumber"));
        String sid = offer.getJSONObject("sessionParams").getString("sessionData");
        bob.gateway("PUT", "callControl/callSessions/" + sid, "{\"callControlRequest\":{\"type\":\"callAnswer\",\"sdp\":\"v=0\"}}");
        b call = CallSteps.await("talking", () -> calls().getActiveCall() != null && calls().getActiveCall().c() == k.TALKING
                ? calls().getActiveCall() : null);
        assertEquals(bob.fullId, call.e().a());
    }
}
