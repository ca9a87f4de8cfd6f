package com.tortanor.call;

import com.tortanor.sdk.SdkSteps;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixroto.kandy.api.b_2;
import com.ixroto.kandy.api.call.g;
import com.talsatix.KandyApplication;
import com.talsatix.SmsAutoValidationManager;
import com.tortanor.AppHost;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/** The app signed up by SMS and logged in (which registers it with the call gateway), against the stand-in. */
final class CallSteps {
    private static int next = 5550200;

    private CallSteps() {
    }

    /** Signs up and logs in; returns the user's full id. */
    static String login() {
        AppHost.pointAtBackend();
        KandyApplication.getInstance().getStartPreferences().edit().putString("COUNTRY_TWO_LETTER_CODE", "US").commit();
        KandyApplication.getInstance().startApplication();
        String phone = "201" + (next++);
        AtomicReference<Object> sent = new AtomicReference<>();
        SmsAutoValidationManager.getInstance().setUserId(phone);
        b_2.c().a(g.SMS, phone, "US", null, false, new com.ixroto.kandy.api.services.events.s() {
            public void a(int codeLength) {
                sent.set(codeLength);
            }

            public void a(int code, String err) {
                sent.set(err);
            }
        });
        SdkSteps.await("code request", sent::get);
        SmsAutoValidationManager.getInstance().validate(AppHost.backend().validationCode("US", phone));
        SdkSteps.await("the app's login", () -> KandyApplication.isLoggedIn() ? true : null);
        return KandyApplication.getInstance().getStartPreferences().getString("userName", null);
    }
}
