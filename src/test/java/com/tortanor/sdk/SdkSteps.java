package com.tortanor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.ixroto.kandy.api.KandySdk;
import com.ixroto.kandy.api.call.ValidationChannel;
import com.talsatix.KandyApplication;
import com.talsatix.SmsAutoValidationManager;
import com.talsatix.config.ConfigSyncState;
import com.talsatix.framework.ConfigStore;
import com.talsatix.sdk.KandySdkManager;
import com.tortanor.AppHost;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/** Shared steps of the SDK job tests: the SDK pointed at the stand-in, a user signed up and logged in, another phone. */
public final class SdkSteps {
    private static int next = 5550100;

    private SdkSteps() {
    }

    /** The app started as it starts itself, its SDK pointed at the stand-in backend. */
    static void initSdk() {
        AppHost.meetLibraryCheck();
        // Each test gets fresh preferences, but the app's config manager is made once per process:
        // its defaults go into this test's preferences as they would at install.
        ConfigStore.getManager(ConfigSyncState.FIRST_STATE).reloadAllStatic();
        AppHost.pointAtBackend();
        KandyApplication.getInstance().getStartPreferences().edit().putString("COUNTRY_TWO_LETTER_CODE", "US").commit();
        KandyApplication.getInstance().startApplication();
        KandySdkManager.getInstance().initializeSdk(); // again for a later test: its preferences are new
    }

    /** A fresh phone number for this run. */
    static synchronized String newPhone() {
        return "201" + (next++);
    }

    /** Runs the main looper until the value is set, or fails after AppHost.LOADED_MACHINE_MILLIS. */
    public static <T> T await(String what, Supplier<T> value) {
        long end = System.currentTimeMillis() + AppHost.LOADED_MACHINE_MILLIS;
        T v;
        while ((v = value.get()) == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (v instanceof AssertionError) throw (AssertionError) v;
        return v;
    }

    static <T> T await(String what, AtomicReference<T> ref) {
        return await(what, ref::get);
    }

    /** A failure callback's outcome, as an assertion error. */
    static AssertionError failed(int code, String err) {
        return new AssertionError("failed " + code + ": " + err);
    }

    /** Asks for a code as the registration screen does; returns the code's length. */
    static int requestCode(ValidationChannel channel, String phone) {
        AtomicReference<Object> sent = new AtomicReference<>();
        SmsAutoValidationManager.getInstance().setUserId(phone);
        KandySdk.getSignup().a(channel, phone, "US", null, false, new com.ixroto.kandy.api.services.events.ValidationRequestListener() {
            public void a(int codeLength) {
                sent.set(codeLength);
            }

            public void a(int code, String err) {
                sent.set(failed(code, err));
            }
        });
        return (Integer) await("code request", sent);
    }

    /** Hands the code to the app's validation manager (typed, or arrived by itself); returns the account stored. */
    static com.ixroto.kandy.api.call.AccountInfo validate(String code, boolean typed) {
        AtomicReference<Object> account = new AtomicReference<>();
        SmsAutoValidationManager.getInstance().setValidationListener(new com.ixroto.kandy.api.call.ValidationListener() {
            public void a(com.ixroto.kandy.api.call.AccountInfo info) {
                account.set(info);
            }

            public void a(int c, String err) {
                account.set(failed(c, err));
            }
        });
        if (typed) SmsAutoValidationManager.getInstance().validate(code);
        else SmsAutoValidationManager.getInstance().validateCode(code);
        return (com.ixroto.kandy.api.call.AccountInfo) await("validation", account);
    }

    /** Signs a new user up by SMS, as the registration screens do; the app then logs in by itself. Returns the phone number. */
    static String signUpAndLogin() {
        initSdk();
        String phone = newPhone();
        requestCode(ValidationChannel.SMS, phone);
        validate(AppHost.backend().validationCode("US", phone), true);
        await("the app's login", () -> KandyApplication.isLoggedIn() ? true : null);
        return phone;
    }

    /** The signed-in user's full id. */
    static String me() {
        return KandyApplication.getInstance().getStartPreferences().getString("userName", null);
    }

    /** Another phone: a user signed up by SMS through the backend's REST API; returns its credentials. */
    public static JSONObject otherPhone() throws Exception {
        String phone = newPhone();
        String token = rest("GET", "/v1.3/domains/accesstokens?key=" + AppHost.DOMAIN_API_KEY, null).getString("domain_access_token");
        JSONObject number = new JSONObject().put("user_country_code", "US").put("user_phone_number", phone);
        rest("POST", "/v1.3/domains/verifications/smss?key=" + token, number.toString());
        number.put("validation_code", AppHost.backend().validationCode("US", phone)).put("device_native_id", phone);
        return rest("POST", "/v1.3/api_wrappers/registrations?key=" + token, number.toString());
    }

    /** A REST call to the backend as another client would make it; returns "result". */
    public static JSONObject rest(String method, String pathAndQuery, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.backend().url() + pathAndQuery).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        JSONObject reply = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        if (reply.optInt("status") != 0) throw new AssertionError(pathAndQuery + " -> " + reply);
        return reply.getJSONObject("result");
    }
}
