package com.tortanor.ui.register;

import static com.tortanor.ui.register.OnboardingSteps.assertShown;
import static com.tortanor.ui.register.OnboardingSteps.tap;
import static com.tortanor.ui.register.OnboardingSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.tortanor.AppHost;
import com.tortanor.ui.BaseKandyActivity;
import com.tortanor.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 3, 1 and 14 for one user: register by SMS from the launcher (a short number and a wrong code
 * first), then start the app again on a cellular network and with a newer version required, and
 * turn Wi-Fi only on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RegisterBySmsTest {

    @Test
    public void registerBySmsThenStartAgain() {
        OnboardingSteps.config();
        String phone = OnboardingSteps.newPhone();
        AppHost host = AppHost.launch(1000);
        assertTrue(host.activities.get(0) instanceof SplashActivity);

        // 3: a number shorter than registration_minimumUserIdLength leaves Continue disabled
        UserSMSRegistrationActivity register = host.waitFor(UserSMSRegistrationActivity.class, 10000);
        type(register, R.id.txtUserId, "12");
        assertFalse(register.findViewById(R.id.btnContinue).isEnabled());
        OnboardingSteps.submitNumber(host, phone);

        // a wrong code is refused with a dialog, and the screen stays for the right one
        host.waitUntil(() -> AppHost.backend().validationCode("US", phone) != null, 10000, "the validation code");
        String code = AppHost.backend().validationCode("US", phone);
        UserValidationActivity validation = host.waitFor(UserValidationActivity.class, 15000);
        assertShown(validation.findViewById(R.id.insertCodeTextView));
        type(validation, R.id.txtValidationCode, code.equals("0000") ? "1111" : "0000");
        tap(host, validation, R.id.btnActivateFring);
        host.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing(), 10000, "the wrong-code dialog");
        assertEquals(validation.getString(R.string.wrong_validation_code_title),
                String.valueOf(org.robolectric.Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle()));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        OnboardingSteps.typeCode(host, "US", phone);
        OnboardingSteps.awaitHome(host);
        assertTrue(AppHost.backend().users().contains(phone + "@" + AppHost.backend().domain));

        // 1: started again on a cellular network, the app stays connected (Wi-Fi only is off)
        host = AppHost.launch(1000);
        host.waitFor(BaseKandyActivity.getHomeScreenActivity(), 10000);
        host.settle(1000);
        assertEquals(KandyApplication.ApplicationState.SESSION_CREATED, KandyApplication.getInstance().getApplicationState());

        // 14: a minimum version above the app's forces the upgrade on the screen shown
        AppHost.backend().minAppVersion = "999.0";
        try {
            host = AppHost.launch(1000);
            host.waitFor(BaseKandyActivity.getHomeScreenActivity(), 10000);
            host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(),
                    10000, "the forced-upgrade dialog");
            AlertDialog upgrade = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(host.top().getString(R.string.forced_upgrade_title), String.valueOf(org.robolectric.Shadows.shadowOf(upgrade).getTitle()));
            assertNotNull(upgrade.getButton(AlertDialog.BUTTON_POSITIVE));
        } finally {
            AppHost.backend().minAppVersion = "0";
        }

        // 1, Wi-Fi only turned on: on a cellular network the app disconnects
        KandyApplication.getInstance().getStartPreferences().edit().putBoolean("featureEnable_wifiOnly", true).commit();
        host.settle(500);
        assertEquals(KandyApplication.ApplicationState.DISCONNECTED_FORCE, KandyApplication.getInstance().getApplicationState());
    }
}
