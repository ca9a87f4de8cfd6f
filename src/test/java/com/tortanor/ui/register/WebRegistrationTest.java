package com.tortanor.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.tortanor.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * With a registration page configured, the app registers on that page, which takes the
 * screen. Its form sent without a number reports no user, which the app refuses; sent with the
 * phone's number, it signs the user up and reports the user's token, which logs the app in.
 */
@RunWith(RobolectricTestRunner.class)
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
        host.waitUntil(() -> host.page(web) != null, 10000, "the registration page");

        // the form sent without a number: the page reports no user, and the app says it failed
        Dialog before = ShadowDialog.getLatestDialog();
        host.submitForm(web, "number", "");
        host.waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 5000, "the failure dialog");
        assertFalse(KandyApplication.isUserValidated());
        OnboardingSteps.tap(host, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        host.settle(300);

        // with the phone's number the page signs its user up on the domain and reports the user's token: the app logs in
        String phone = OnboardingSteps.newPhone();
        host.submitForm(web, "number", phone);
        OnboardingSteps.awaitHome(host);
        assertEquals("1" + phone + "@" + AppHost.backend().domain, KandyApplication.getInstance().getUsername());
    }
}
