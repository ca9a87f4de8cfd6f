package com.tortanor.ui.register;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.tortanor.AppHost;
import com.tortanor.sdk.SdkSteps;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 10: signing in with a user id and password, on the sign-in screen and through the account service. */
@RunWith(RobolectricTestRunner.class)
public class LoginWithPasswordTest {

    @Test
    public void signInScreenLogsTheUserIn() throws Exception {
        JSONObject user = SdkSteps.otherPhone();
        KandyApplication.getInstance().getStartPreferences().edit().putBoolean("featureEnable_kandyLoginWithUserPassword", true).commit();
        AppHost host = AppHost.launch(1000);
        KandyLoginWithUserPasswordActivity screen = host.waitFor(KandyLoginWithUserPasswordActivity.class, 10000);
        ((EditText) screen.findViewById(R.id.login_user_name)).setText(user.getString("full_user_id"));
        ((EditText) screen.findViewById(R.id.login_user_password)).setText(user.getString("user_password"));
        screen.findViewById(R.id.login_sign_in_button).performClick();
        host.waitUntil(() -> KandyApplication.getInstance().getApplicationState() == KandyApplication.ApplicationState.SESSION_CREATED,
                20000, "SESSION_CREATED");
    }

    @Test
    public void accountServiceAcceptsTheRightPasswordOnly() throws Exception {
        JSONObject user = SdkSteps.otherPhone();
        AppHost host = AppHost.launch(1000);
        assertNull(signIn(host, user.getString("full_user_id"), user.getString("user_password")));
        assertNotNull(signIn(host, user.getString("full_user_id"), "wrong"));
    }

    /** Signs in on LoginActivity; returns the error dialog shown, or null. */
    private static Object signIn(AppHost host, String name, String password) {
        Intent intent = new Intent(host.top(), LoginActivity.class).putExtra("USER_ID", AppHost.backend().domain).putExtra("password", "token");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.login_user_name)).setText(name);
        ((EditText) login.findViewById(R.id.login_user_password)).setText(password);
        login.findViewById(R.id.login_sign_in_button).performClick();
        host.settle(300); // the wait dialog is up
        host.waitUntil(() -> login.getSupportFragmentManager().findFragmentByTag("dialogProgressLogin") == null
                || login.getSupportFragmentManager().findFragmentByTag("dialogProgressLogin").isRemoving(), 15000, "the login reply");
        host.settle(300);
        return login.getSupportFragmentManager().findFragmentByTag("dialogProgressLoginError");
    }
}
