package com.tortanor.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.ConfigSyncState;
import com.talsatix.framework.ConfigStore;
import com.tortanor.AppHost;
import com.tortanor.ui.BaseKandyActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** Shared steps of the onboarding job tests: the configuration a build ships, and a user's taps and typing. */
public final class OnboardingSteps {
    private static int next = 5551000 + (int) (System.nanoTime() % 1000) * 7;

    private OnboardingSteps() {
    }

    /** A new phone number for this run. */
    public static synchronized String newPhone() {
        return "202" + (next++);
    }

    /**
     * The bundled configuration with these values (key, value, ...) in place of its own, as a build
     * configured so would start. The SMS wait is short: the user types the code on the validation screen.
     */
    public static void config(Object... keyValues) {
        ConfigStore.getManager(ConfigSyncState.FIRST_STATE).reloadAllStatic();
        SharedPreferences.Editor editor = KandyApplication.getInstance().getStartPreferences().edit();
        editor.putInt("registration_sms_timeout", 1);
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else editor.putString(key, (String) value);
        }
        editor.commit();
    }

    /** Types into the field, as the user does; the field must be shown. */
    public static void type(Activity screen, int id, String text) {
        EditText field = (EditText) screen.findViewById(id);
        assertShown(field);
        field.setText(text);
    }

    /** Taps the control; it must be shown, labelled (or an image) and enabled. */
    public static void tap(AppHost host, Activity screen, int id) {
        tap(host, screen.findViewById(id));
    }

    /** Taps the control (one of a row, say), once laid out (a dialog just up takes a frame); it must be shown, labelled (or an image) and enabled. */
    public static void tap(AppHost host, View control) {
        for (long end = System.currentTimeMillis() + AppHost.LOADED_MACHINE_MILLIS; !(control.isShown() && control.getHeight() > 0) && System.currentTimeMillis() < end; ) {
            host.settle(100);
        }
        assertShown(control);
        assertTrue(control.getResources().getResourceEntryName(control.getId()) + " is disabled", control.isEnabled());
        control.performClick();
        host.settle(300);
    }

    /** The dialog of this title that is up on the screen, or null (an earlier dialog still up is not it). */
    public static AlertDialog shownDialog(int title) {
        String words = RuntimeEnvironment.getApplication().getString(title);
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()
                && d.getWindow().getDecorView().isAttachedToWindow() && words.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                .findFirst().orElse(null);
    }

    /** The view is visible, has room on the screen, and a text view says something. */
    public static void assertShown(View view) {
        String name = view.getResources().getResourceEntryName(view.getId());
        assertTrue(name + " is not shown", view.isShown());
        assertTrue(name + " has no room", view.getWidth() > 0 && view.getHeight() > 0);
        if (view instanceof TextView && !(view instanceof EditText)) {
            assertFalse(name + " has no text", ((TextView) view).getText().toString().trim().isEmpty());
        }
        if (view instanceof EditText) {
            assertFalse(name + " has no hint", String.valueOf(((EditText) view).getHint()).trim().isEmpty());
        }
    }

    /** On the registration screen: the number typed and Continue pressed. */
    public static void submitNumber(AppHost host, String phone) {
        BaseUserRegistrationActivity register = host.waitFor(BaseUserRegistrationActivity.class, 10000);
        type(register, R.id.txtUserId, phone);
        tap(host, register, R.id.btnContinue);
    }

    /** On the validation screen: the code the backend sent to the number typed, and Activate pressed. */
    public static UserValidationActivity typeCode(AppHost host, String country, String phone) {
        host.waitUntil(() -> AppHost.backend().validationCode(country, phone) != null, 10000, "the validation code");
        String code = AppHost.backend().validationCode(country, phone);
        UserValidationActivity validation = host.waitFor(UserValidationActivity.class, 15000);
        type(validation, R.id.txtValidationCode, code);
        tap(host, validation, R.id.btnActivateFring);
        return validation;
    }

    /** Waits for the session and the home screen, and checks home was started once. */
    public static void awaitHome(AppHost host) {
        host.waitUntil(() -> KandyApplication.getInstance().getApplicationState() == KandyApplication.ApplicationState.SESSION_CREATED,
                15000, "SESSION_CREATED");
        host.waitFor(BaseKandyActivity.getHomeScreenActivity(), 10000);
        host.settle(1000);
        assertEquals("home screens started", 1, host.activities.stream()
                .filter(a -> a.getClass() == BaseKandyActivity.getHomeScreenActivity()).count());
        assertTrue(KandyApplication.isUserValidated());
    }
}
