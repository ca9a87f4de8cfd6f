package com.tortanor.ui.register;

import static com.tortanor.ui.register.OnboardingSteps.assertShown;
import static com.tortanor.ui.register.OnboardingSteps.tap;
import static com.tortanor.ui.register.OnboardingSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.tortanor.AppHost;
import com.tortanor.ui.BaseKandyActivity;
import com.tortanor.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * For one user: register by SMS from the launcher (a short number, one its country
 * cannot have and a wrong code first), then start the app again on a cellular network, off the network and back, change
 * networks after its access token expired, and start it with a newer version required.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterBySmsTest {

    @Test
    public void registerBySmsThenStartAgain() throws Exception {
        OnboardingSteps.config();
        String phone = OnboardingSteps.newPhone();
        AppHost host = AppHost.launch(1000);
        assertTrue(host.activities.get(0) instanceof SplashActivity);

        // 3: a number shorter than registration_minimumUserIdLength leaves Continue disabled
        UserSMSRegistrationActivity register = host.waitFor(UserSMSRegistrationActivity.class, 10000);
        type(register, R.id.txtUserId, "12");
        assertFalse(register.findViewById(R.id.btnContinue).isEnabled());
        // a number too short for its country is refused: the app says the number is wrong
        OnboardingSteps.submitNumber(host, "720");
        host.waitUntil(() -> OnboardingSteps.shownDialog(R.string.failed_to_register_wrong_phone_number_title) != null, 10000, "the wrong-number dialog");
        tap(host, OnboardingSteps.shownDialog(R.string.failed_to_register_wrong_phone_number_title).getButton(AlertDialog.BUTTON_POSITIVE));
        OnboardingSteps.submitNumber(host, phone);

        // a wrong code is refused with a dialog, and the screen stays for the right one
        host.waitUntil(() -> AppHost.backend().validationCode("US", phone) != null, 10000, "the validation code");
        String code = AppHost.backend().validationCode("US", phone);
        UserValidationActivity validation = host.waitFor(UserValidationActivity.class, 15000);
        assertShown(validation.findViewById(R.id.insertCodeTextView));
        type(validation, R.id.txtValidationCode, code.equals("0000") ? "1111" : "0000");
        tap(host, validation, R.id.btnActivateFring);
        host.waitUntil(() -> OnboardingSteps.shownDialog(R.string.wrong_validation_code_title) != null, 10000, "the wrong-code dialog");
        tap(host, OnboardingSteps.shownDialog(R.string.wrong_validation_code_title).getButton(AlertDialog.BUTTON_POSITIVE));
        // "Didn't get a code?" offers its button to send the code again, labelled so; the code sent again is typed
        tap(host, validation, R.id.btnNoCode);
        UserNoSmsCodeActivity noCode = host.waitFor(UserNoSmsCodeActivity.class, 5000);
        assertEquals(noCode.getString(R.string.resend_activate_button), ((android.widget.Button) noCode.findViewById(R.id.btnResendActivationCode)).getText().toString());
        int sent = AppHost.backend().smssTo("US", phone).size();
        tap(host, noCode, R.id.btnResendActivationCode);
        host.waitUntil(() -> AppHost.backend().smssTo("US", phone).size() > sent, 10000, "the code sent again");
        OnboardingSteps.typeCode(host, "US", phone);
        OnboardingSteps.awaitHome(host);
        assertTrue(AppHost.backend().users().contains("1" + phone + "@" + AppHost.backend().domain));

        // 1: started again on a cellular network, the app stays connected (Wi-Fi only is off)
        host.network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA);
        host = AppHost.launch(1000);
        host.waitFor(BaseKandyActivity.getHomeScreenActivity(), 10000);
        host.settle(1000);
        assertEquals(KandyApplication.ApplicationState.SESSION_CREATED, KandyApplication.getInstance().getApplicationState());

        // 1, off the network: the app is disconnected (the server sees it offline); with a network
        // back, it connects again
        String me = "1" + phone + "@" + AppHost.backend().domain; // the US number with its country code
        host.network(-1, 0);
        host.waitUntil(() -> KandyApplication.getInstance().getApplicationState() == KandyApplication.ApplicationState.DISCONNECTED
                && !AppHost.backend().online(me), 10000, "the app off the network");
        host.network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA);
        host.waitUntil(() -> KandyApplication.getInstance().getApplicationState() == KandyApplication.ApplicationState.SESSION_CREATED
                && AppHost.backend().online(me), 15000, "the session back on the network");

        // 1, the access token expired: the phone moves to another mobile network (its connections
        // break), the app's report of it is refused (403), and the app takes a new token, logs in
        // again with it and connects again
        int logins = logins(me);
        AppHost.backend().expireTokens(me);
        host.network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        host.waitUntil(() -> logins(me) > logins && KandyApplication.getInstance().getApplicationState() == KandyApplication.ApplicationState.SESSION_CREATED
                && AppHost.backend().online(me), 15000, "the login with a new token");

        // 14: a minimum version above the app's forces the upgrade on the screen shown
        AppHost.backend().minAppVersion = "999.0";
        try {
            host = AppHost.launch(1000);
            host.waitFor(BaseKandyActivity.getHomeScreenActivity(), 10000);
            host.waitUntil(() -> OnboardingSteps.shownDialog(R.string.forced_upgrade_title) != null, 10000, "the forced-upgrade dialog");
            assertNotNull(OnboardingSteps.shownDialog(R.string.forced_upgrade_title).getButton(AlertDialog.BUTTON_POSITIVE));
            // and once the server serves only newer clients, the token login after the next refusal
            // (on the next network change) is answered 426: the app stops at UPGRADE_REQUIRED and says so
            AppHost.backend().minClientVersion = 100000;
            AppHost.backend().expireTokens(me);
            host.network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
            host.waitUntil(() -> KandyApplication.getInstance().getApplicationState() == KandyApplication.ApplicationState.UPGRADE_REQUIRED,
                    15000, "UPGRADE_REQUIRED");
            host.settle(500);
            Fragment required = ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag("dialog");
            assertNotNull("the update-required dialog", required);
            assertEquals(R.string.forced_upgrade_title, required.getArguments().getInt("title"));
        } finally {
            AppHost.backend().minAppVersion = "0";
            AppHost.backend().minClientVersion = 0;
        }
    }

    /** The logins the backend has seen from the user. */
    private static int logins(String fullId) {
        try {
            return AppHost.backend().state(fullId).getInt("logins");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
