package com.tortanor.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.tortanor.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Register a landline and then a mobile. The landline's code leads to the confirmation
 * screen without a login; the mobile's code registers and logs the user in.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterLandlineAndMobileTest {

    @Test
    public void landlineThenMobileRegisters() {
        OnboardingSteps.config("registration_flowWithLandlineAndMobile", true);
        String landline = OnboardingSteps.newPhone(), mobile = OnboardingSteps.newPhone();
        AppHost host = AppHost.launch(1000);
        OnboardingSteps.submitNumber(host, landline);
        OnboardingSteps.typeCode(host, "US", landline); // in the code field: the code boxes are hidden

        ConfirmRegistrationActivity confirm = host.waitFor(ConfirmRegistrationActivity.class, 10000);
        OnboardingSteps.assertShown(confirm.findViewById(R.id.confirmationTitle));
        // on a phone (it has telephony) the landline's confirmation asks for the mobile, with no Skip
        assertEquals(confirm.getString(R.string.confirm_landline_title), ((TextView) confirm.findViewById(R.id.confirmationTitle)).getText().toString());
        assertFalse(confirm.findViewById(R.id.bootom_other_action_button).isShown());
        assertFalse(KandyApplication.isUserValidated());
        assertFalse(KandyApplication.isLoggedIn());
        OnboardingSteps.tap(host, confirm, R.id.confirmationButton);

        host.settle(500);
        OnboardingSteps.submitNumber(host, mobile);
        OnboardingSteps.typeCode(host, "US", mobile);
        OnboardingSteps.awaitHome(host);
        assertEquals("1" + mobile + "@" + AppHost.backend().domain, KandyApplication.getInstance().getUsername());
    }
}
