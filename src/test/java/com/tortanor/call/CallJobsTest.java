package com.tortanor.call;

import com.tortanor.sdk.SdkSteps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.ixroto.kandy.api.services.calls.b;
import com.ixroto.kandy.api.services.calls.k;
import com.talsatix.CallManager;
import com.talsatix.KandyApplication;
import com.talsatix.contacts.ContactsActionsHelper;
import com.tortanor.AppHost;
import com.tortanor.ui.AudioCallScreenActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App calls between the app and another phone, through the call gateway; one job a class, as each needs a fresh process. */
@RunWith(RobolectricTestRunner.class)
public abstract class CallJobsTest {
    String me;
    Phone bob;

    @Before
    public void setUp() throws Exception {
        AppHost.meetLibraryCheck(); // the SDK's native-library check refuses its first call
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

    static CallManager calls() {
        return KandyApplication.getInstance().getCallManager();
    }

    /** Opens the call screen the app asked for. */
    static AudioCallScreenActivity callScreen() {
        Intent started = SdkSteps.await("the call screen", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return Robolectric.buildActivity(AudioCallScreenActivity.class, started).setup().get();
    }

    /** Calls bob from the app as the contact screens do; bob answers. Returns the app's call, talking. */
    b callBob() throws Exception {
        ContactsActionsHelper.establishVoipCall(bob.fullId, false, RuntimeEnvironment.getApplication(), "Bob", true);
        callScreen();
        JSONObject offer = bob.await("call");
        assertEquals(me, offer.getJSONObject("callNotificationParams").getString("callerDisplayNumber"));
        bob.gateway("PUT", "callControl/callSessions/" + offer.getJSONObject("sessionParams").getString("sessionData"),
                Phone.request("callAnswer", null));
        return SdkSteps.await("talking", () -> calls().getActiveCall() != null && calls().getActiveCall().c() == k.TALKING
                ? calls().getActiveCall() : null);
    }
}
