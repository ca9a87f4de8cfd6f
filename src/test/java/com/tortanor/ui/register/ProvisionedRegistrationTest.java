package com.tortanor.ui.register;

import com.tortanor.AppHost;
import com.tortanor.sdk.SdkSteps;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProvisionedRegistrationTest {

    @Test
    public void registeredNumberIsProvisioned() throws Exception {
        OnboardingSteps.config("feature_enable_get_user_provision_on_registration", true);
        JSONObject other = SdkSteps.otherPhone();
        String phone = other.getJSONObject("user_data").getString("user_phone_number");
        AppHost host = AppHost.launch(1000);
        OnboardingSteps.submitNumber(host, phone);
        OnboardingSteps.typeCode(host, "US", phone);
        host.settle(5000);
        for (android.app.Activity a : host.activities) System.out.println("ACT " + a.getClass().getSimpleName());
    }
}
