/*
 * Drives a registration through the app's own screens: the configuration turns the provision
 * lookup on before launch, a number the backend already holds is submitted and activated with the
 * code the backend issued, and the post-registration screen is walked through to the dialer.
 */
package com.tortanor.ui.register;

import static org.junit.Assert.assertEquals;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.tortanor.AppHost;
import com.tortanor.sdk.SdkSteps;
import com.tortanor.ui.DialerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * With the provision lookup on, a number the domain already has registers as a
 * provisioned user; after the code, the provisioned post-registration screen asks how to send SMS,
 * then congratulates and opens the dialer.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisionedRegistrationTest {

    @Test
    public void registeredNumberIsProvisionedAndAskedForSms() throws Exception {
        OnboardingSteps.config("feature_enable_get_user_provision_on_registration", true);
        JSONObject other = SdkSteps.otherPhone();
        // The number comes from a user the backend already holds, so the lookup finds it
        // provisioned.
        String phone = other.getJSONObject("user_data").getString("user_phone_number");
        AppHost host = AppHost.launch(1000);
        OnboardingSteps.submitNumber(host, phone);
        OnboardingSteps.typeCode(host, "US", phone);

        ProvisionedUserPostRegistrationActivity post = host.waitFor(ProvisionedUserPostRegistrationActivity.class, 15000);
        // The settle lets the fragment lay out, since assertShown needs non-zero width and height.
        host.settle(300);
        OnboardingSteps.assertShown(post.findViewById(R.id.provisioned_fragment_title));
        OnboardingSteps.tap(host, post, R.id.option3_radio_button);
        // The radio tap alone stores the choice in the start preferences, before Continue is
        // pressed.
        assertEquals(ProvisionedFragment.SmsOption.ASK_BEFOR_SEND.getValue(),
                KandyApplication.getInstance().getStartPreferences().getInt("SEND_SMS_OPTION", -1));
        OnboardingSteps.tap(host, post, R.id.continueBtn);
        OnboardingSteps.assertShown(post.findViewById(R.id.title_textview)); // the congrats
        // The same continue button id leads from the congratulations to the dialer.
        OnboardingSteps.tap(host, post, R.id.continueBtn);
        host.waitFor(DialerActivity.class, 10000);
        // The app signs in as the existing user, whose full id differs from the phone typed.
        assertEquals(other.getString("full_user_id"), KandyApplication.getInstance().getUsername());
    }
}
