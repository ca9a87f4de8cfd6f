package com.tortanor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.b_2;
import com.ixroto.kandy.api.call.g;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.tortanor.AppHost;
import com.tortanor.ui.TutorialActivity;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

/** Jobs 1/3/4/5/8/11/14: sign-up, provisioning and login at the SDK level, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class SignupJobsTest {

    /** Jobs 3 and 1: the code goes by SMS, the typed code stores the account, and the app logs in with it. */
    @Test
    public void signupBySmsStoresTheAccountAndTheAppLogsIn() {
        String phone = SdkSteps.signUpAndLogin();
        String user = KandyApplication.getInstance().getStartPreferences().getString("userName", null);
        assertEquals(phone + "@" + AppHost.backend().domain, user);
        assertTrue(KandyApplication.getInstance().getStartPreferences().getBoolean("USER_VALIDATED", false));
        assertTrue(SdkSteps.await("events socket", () -> AppHost.backend().online(user) ? true : null));
    }

    /** Job 4: the code comes by a call and is validated as it arrives. */
    @Test
    public void signupByCallValidatesTheCodeThatArrivesByItself() {
        SdkSteps.initSdk();
        String phone = SdkSteps.newPhone();
        SdkSteps.requestCode(g.CALL, phone);
        SdkSteps.validate(AppHost.backend().validationCode("US", phone), false);
        assertTrue(AppHost.backend().users().contains(phone + "@" + AppHost.backend().domain));
        SdkSteps.await("the app's login", () -> KandyApplication.isLoggedIn() ? true : null);
    }

    /** Job 5: an e-mail address is provisioned as a user of the domain, and the app gets the account details. */
    @Test
    public void signupByEmailProvisionsTheUser() {
        SdkSteps.initSdk();
        String name = "ann" + SdkSteps.newPhone();
        AtomicReference<Object> details = new AtomicReference<>();
        b_2.c().a(name + "@mail.example", new com.ixroto.kandy.api.call.e() {
            public void a(com.ixroto.kandy.api.services.events.f user) {
                details.set(user);
            }

            public void a(int code, String err) {
                details.set(SdkSteps.failed(code, err));
            }
        });
        SdkSteps.await("e-mail sign-up", details);
        assertTrue(AppHost.backend().users().contains(name + "@" + AppHost.backend().domain));
    }

    /** Job 8: the provision lookup of a registered number tells the app it is provisioned and may add a device. */
    @Test
    public void provisionLookupOfARegisteredNumber() throws Exception {
        SdkSteps.initSdk();
        JSONObject other = SdkSteps.otherPhone();
        AtomicReference<Object> info = new AtomicReference<>();
        Kandy.getCallService().requestProvisionInfo("US", other.getJSONObject("user_data").getString("user_phone_number"),
                new com.ixroto.kandy.api.services.events.u() {
                    public void a(com.ixroto.kandy.api.services.events.ab provision) {
                        info.set(provision);
                    }

                    public void a(int code, String err) {
                        info.set(SdkSteps.failed(code, err));
                    }
                });
        com.ixroto.kandy.api.services.events.ab provision = (com.ixroto.kandy.api.services.events.ab) SdkSteps.await("provision info", info);
        assertTrue(provision.d());
        assertTrue(provision.c());
        assertTrue(provision.b() > provision.a());
    }

    /** Job 14: a server minimum above the app's version forces the upgrade on any screen the app resumes. */
    @Test
    public void minimumVersionAboveTheAppsForcesUpgrade() {
        SdkSteps.signUpAndLogin();
        AppHost.backend().minAppVersion = "999.0";
        try {
            Robolectric.buildActivity(TutorialActivity.class).setup();
            AlertDialog dialog = SdkSteps.await("forced upgrade dialog", () -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
            assertTrue(dialog.isShowing());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.forced_upgrade_title),
                    Shadows.shadowOf(dialog).getTitle().toString());
        } finally {
            AppHost.backend().minAppVersion = "0";
        }
    }
}
