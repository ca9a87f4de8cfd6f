package com.tortanor.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talsatix.KandyApplication;
import com.tortanor.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Register by call. The code is read from the number the validation call comes from, also
 * when the phone rings after the server's answer; a call from another number is not taken for it.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterByCallTest {

    @Test
    public void codeFromTheCallerNumberRegisters() {
        OnboardingSteps.config("registration_activation_code_methoud", "call",
                "feature_enable_cli_prefix_on_registration_by_call", true, "registration_sms_timeout", 60);
        String phone = OnboardingSteps.newPhone();
        AppHost host = AppHost.launch(1000);
        AppHost.phoneNumber("US", phone);
        OnboardingSteps.submitNumber(host, phone);
        host.waitUntil(() -> KandyApplication.getInstance().getApplicationState() == KandyApplication.ApplicationState.PENDING_AUTOMATIC_VALIDATION,
                10000, "the server's answer");
        String caller = AppHost.backend().callerNumber("US", phone);
        assertNotNull(caller);

        // another caller rings first, and hangs up: nothing is submitted
        AppHost.incomingCall("+1555" + phone);
        AppHost.endCall();
        assertEquals(KandyApplication.ApplicationState.PENDING_AUTOMATIC_VALIDATION, KandyApplication.getInstance().getApplicationState());

        // the validation call reaches the phone, after the answer
        OnboardingSteps.awaitHome(host);
        assertTrue(AppHost.backend().users().contains("1" + phone + "@" + AppHost.backend().domain));
    }
}
