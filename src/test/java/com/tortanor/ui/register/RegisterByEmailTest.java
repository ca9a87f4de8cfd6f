package com.tortanor.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.tortanor.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Register by e-mail. An address the domain has not provisioned is refused; a provisioned
 * one gets the SMS code on the number provisioned with it, which the app reads and registers that user with.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterByEmailTest {

    @Test
    public void provisionedAddressRegistersWithItsNumber() {
        OnboardingSteps.config("registration_with_email", true, "registration_sms_timeout", 60);
        String phone = OnboardingSteps.newPhone();
        String email = "ann" + phone + "@mail.example";
        String user = AppHost.backend().provisionByEmail(email, "GB", phone);
        AppHost host = AppHost.launch(1000);
        AppHost.phoneNumber("GB", phone);
        UserEmailRegistrationActivity register = host.waitFor(UserEmailRegistrationActivity.class, 10000);
        assertEquals(register.getString(R.string.register_email_hint), String.valueOf(((EditText) register.findViewById(R.id.txtUserId)).getHint()));

        // not an address: Continue stays disabled; an address nobody provisioned: refused
        OnboardingSteps.type(register, R.id.txtUserId, "ann.mail.example");
        assertFalse(register.findViewById(R.id.btnContinue).isEnabled());
        OnboardingSteps.submitNumber(host, "bob" + phone + "@mail.example");
        host.waitUntil(() -> register.getSupportFragmentManager().findFragmentByTag("dialog") != null, 10000, "the invalid address dialog");
        ((DialogFragment) register.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();

        OnboardingSteps.submitNumber(host, email);
        // the SMS reaches the provisioned number's phone, this one, which hands it to the waiting app
        OnboardingSteps.awaitHome(host);
        assertEquals(user, KandyApplication.getInstance().getUsername());
        assertEquals("GB", KandyApplication.getInstance().getStartPreferences().getString("COUNTRY_TWO_LETTER_CODE", null));
        assertNotNull(KandyApplication.getInstance().getPassword());
    }
}
