package com.tortanor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.talsatix.R;
import com.tortanor.AppHost;
import com.tortanor.ui.register.UserSMSRegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: a fresh install starts at the splash and goes on to the registration screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void freshStartReachesRegistrationWithItsFieldsShown() {
        AppHost host = AppHost.launch(2000);
        assertTrue(host.activities.get(0) instanceof SplashActivity);
        UserSMSRegistrationActivity register = host.waitFor(UserSMSRegistrationActivity.class, 10000);
        assertEquals(View.VISIBLE, register.findViewById(R.id.txtUserId).getVisibility());
        assertEquals(View.VISIBLE, register.findViewById(R.id.btnContinue).getVisibility());
    }
}
