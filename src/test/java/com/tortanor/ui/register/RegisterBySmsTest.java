package com.tortanor.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talsatix.KandyApplication;
import com.tortanor.AppHost;
import com.tortanor.ui.BaseKandyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: register by SMS, from the registration screen through the code to a session and home. */
@RunWith(RobolectricTestRunner.class)
public class RegisterBySmsTest {

    @Test
    public void typedNumberAndSmsCodeLeadToSessionAndHome() {
        AppHost host = AppHost.registerNewUser("US", "2025550123");
        assertEquals(KandyApplication.ApplicationState.SESSION_CREATED, KandyApplication.getInstance().getApplicationState());
        assertTrue(AppHost.backend().users().contains("2025550123@" + AppHost.backend().domain));
        assertTrue(KandyApplication.isUserValidated());
        assertEquals(BaseKandyActivity.getHomeScreenActivity(), host.top().getClass());
    }
}
