package com.tortanor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixroto.kandy.api.call.g;
import com.talsatix.KandyApplication;
import com.tortanor.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
