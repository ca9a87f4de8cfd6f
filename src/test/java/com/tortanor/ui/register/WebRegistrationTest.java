package com.tortanor.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.tortanor.AppHost;
import com.tortanor.sdk.SdkSteps;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 7: with a registration page configured, the app registers on that page. A report without a
 * token is refused; the page's report of the user logs the app in with the user's token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WebRegistrationTest {

    @Test
    public void pageReportingTheUserLogsIn() throws Exception {
        String page = AppHost.backend().url() + "/register";
        OnboardingSteps.config("url_registration", page);
        AppHost host = AppHost.launch(1000);
        UserWebViewRegistrationActivity register = host.waitFor(UserWebViewRegistrationActivity.class, 10000);
        WebView web = (WebView) register.findViewById(R.id.register_webview);
        String loaded = shadowOf(web).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(page + "?device_native_id="));

        // the user signs up on the page, whose server registers the user; the page reports it to the app
        JSONObject user = SdkSteps.otherPhone();
        Object bridge = shadowOf(web).getJavascriptInterface("WebLoginInterface");
        report(bridge, new JSONObject().put("user_id", user.getString("full_user_id")));
        host.settle(300);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(KandyApplication.isUserValidated());

        report(bridge, new JSONObject().put("user_id", user.getString("full_user_id")).put("token", user.getString("user_access_token")));
        OnboardingSteps.awaitHome(host);
        assertEquals(user.getString("full_user_id"), KandyApplication.getInstance().getUsername());
    }

    private static void report(Object bridge, JSONObject json) throws Exception {
        bridge.getClass().getMethod("onLoginFinished", String.class).invoke(bridge, json.toString());
    }
}
