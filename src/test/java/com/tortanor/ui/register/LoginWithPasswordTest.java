package com.tortanor.ui.register;

import static com.tortanor.ui.register.OnboardingSteps.tap;
import static com.tortanor.ui.register.OnboardingSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.helpers.ActivityIntentHelper;
import com.tortanor.AppHost;
import com.tortanor.sdk.SdkSteps;
import com.tortanor.ui.BaseSettingsActivity;
import com.tortanor.ui.MainSettingsActivity;
import com.tortanor.ui.settings.SettingsSteps;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign in with a user id and password. A wrong password is refused at once (no retries)
 * and the form comes back; the right one logs in. Then the account sign-in of the custom account
 * setting checks another account's password.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginWithPasswordTest {

    @Test
    public void passwordSignInThenAccountSignIn() throws Exception {
        JSONObject me = SdkSteps.otherPhone(), account = SdkSteps.otherPhone();
        OnboardingSteps.config("featureEnable_kandyLoginWithUserPassword", true, "featureShow_balance_in_settings", true,
                "featureShow_customAccountScreen", true);
        AppHost host = AppHost.launch(1000);
        KandyLoginWithUserPasswordActivity signIn = host.waitFor(KandyLoginWithUserPasswordActivity.class, 10000);
        type(signIn, R.id.login_user_name, me.getString("full_user_id"));
        type(signIn, R.id.login_user_password, "wrong" + me.getString("user_password"));
        tap(host, signIn, R.id.login_sign_in_button);
        // refused: the form says so and stays for the next try (no dialog whose OK ends the app)
        host.waitUntil(() -> signIn.getString(R.string.auth_error_wrong_password).equals(ShadowToast.getTextOfLatestToast()), 10000, "the refused password");
        assertEquals(KandyApplication.ApplicationState.LOGIN_FAILED_WRONG_CREDENTIALS, KandyApplication.getInstance().getApplicationState());
        assertFalse(KandyApplication.isUserValidated());
        assertNull("the wrong-password dialog", OnboardingSteps.shownDialog(R.string.wrong_password_title));
        assertSame(signIn, host.top());

        type(signIn, R.id.login_user_password, me.getString("user_password"));
        tap(host, signIn, R.id.login_sign_in_button);
        OnboardingSteps.awaitHome(host);

        // my account, as the side menu opens it; the custom account row opens the account sign-in
        ActivityIntentHelper.openMyAccount(host.top());
        MainSettingsActivity settings = host.waitFor(MainSettingsActivity.class, 10000);
        SettingsSteps.tapRow(host, settings, BaseSettingsActivity.SettingItem.MORE_SETTINGS_CUSTOM_ACCOUNT);
        LoginActivity login = host.waitFor(LoginActivity.class, 10000);
        assertNotNull(signInTo(host, login, account.getString("full_user_id"), "wrong"));
        // a refusal that comes while the user is away from the app is shown when he comes back
        type(login, R.id.login_user_password, "wrong");
        OnboardingSteps.assertShown(login.findViewById(R.id.login_sign_in_button));
        login.findViewById(R.id.login_sign_in_button).performClick(); // and leaves at once
        host.leave();
        host.waitUntil(() -> login.getSupportFragmentManager().findFragmentByTag("dialogProgressLoginError") != null, 15000, "the refusal");
        host.comeBack();
        android.support.v4.app.DialogFragment refusal = (android.support.v4.app.DialogFragment) login.getSupportFragmentManager().findFragmentByTag("dialogProgressLoginError");
        assertTrue(refusal.getDialog().isShowing());
        refusal.dismiss();
        host.settle(300);
        assertNull(signInTo(host, login, account.getString("full_user_id"), account.getString("user_password")));
    }

    /** Signs in to the account; returns the error dialog shown, or null. */
    private static Object signInTo(AppHost host, LoginActivity login, String name, String password) {
        type(login, R.id.login_user_name, name);
        type(login, R.id.login_user_password, password);
        tap(host, login, R.id.login_sign_in_button);
        // the answer: the wait dialog goes, the error dialog shown before it on a refusal
        host.waitUntil(() -> login.getSupportFragmentManager().findFragmentByTag("dialogProgressLogin") == null, 15000, "the sign-in answer");
        Object error = login.getSupportFragmentManager().findFragmentByTag("dialogProgressLoginError");
        if (error != null) {
            ((android.support.v4.app.DialogFragment) error).dismiss();
            host.settle(300);
        }
        return error;
    }
}
