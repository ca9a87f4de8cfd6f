/*
 * Static helpers for Android UI code. They hide the soft keyboard for a set of views, ask the
 * package manager whether an intent has a handler or the camera feature exists, and check for a
 * telephony radio. They also log when called on the main looper's thread and format the current
 * local time as text. The methods keep no state, so they can be called in any order.
 */
package com.talsatix.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.talsatix.log.LogManager;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public final class SystemUtils {

    /**
     * Sends one hide request per view, each with that view's window token, so views in the same
     * window repeat the same request.
     */
    public static void hideKeyboard(@NonNull InputMethodManager ime, @NonNull View[] controls) {
        for (View control : controls) {
            ime.hideSoftInputFromWindow(control.getWindowToken(), 0);
        }
    }

    /**
     * True when at least one activity matches the intent under MATCH_DEFAULT_ONLY, meaning it
     * accepts the default category, which is what startActivity resolves against.
     */
    public static boolean hasIntentHandler(@NonNull Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        int size = resInfos.size();
        return size > 0;
    }

    public static boolean hasCamera(@NonNull Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Only logs an error and never throws. A worker thread with no looper gets null from myLooper,
     * which differs from the main looper, so it passes.
     */
    public final static void assertNotMainThread(String activeContext) {
        Looper looper = Looper.myLooper();
        // The double negation reduces to "looper == main looper".
        if (!(looper != Looper.getMainLooper()))
            LogManager.logger.error("ASSERTION FAILED: running in UI thread (" + activeContext + ")");
    }

    /**
     * False when no TelephonyManager is returned or the device reports PHONE_TYPE_NONE, as on a
     * device without a voice radio.
     */
    public static boolean hasTelephony(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Time of day as HH:MM:SS.mmm. For example 9:05:03 with 7 ms gives "09:05:03.007", and 123 ms
     * stays "123", so the fraction is always 3 digits wide.
     */
    public static String timestamp() {
        Calendar c = Calendar.getInstance();
        return String.format(Locale.ENGLISH, "%s:%s:%s.%03d",
                twoDigits(c.get(Calendar.HOUR_OF_DAY)),
                twoDigits(c.get(Calendar.MINUTE)),
                twoDigits(c.get(Calendar.SECOND)),
                c.get(Calendar.MILLISECOND));
    }

    /**
     * Same time part as timestamp, preceded by month/day/year. MONTH is zero-based, so a value of
     * 2 prints as "03". A four-digit year passes through twoDigits unchanged.
     */
    public static String dateTimestamp() {
        Calendar c = Calendar.getInstance();
        return String.format(Locale.ENGLISH, "%s/%s/%s %s:%s:%s.%03d",
                twoDigits(c.get(Calendar.MONTH) + 1), // Note: zero based!
                twoDigits(c.get(Calendar.DAY_OF_MONTH)),
                twoDigits(c.get(Calendar.YEAR)),
                twoDigits(c.get(Calendar.HOUR_OF_DAY)),
                twoDigits(c.get(Calendar.MINUTE)),
                twoDigits(c.get(Calendar.SECOND)),
                c.get(Calendar.MILLISECOND));
    }

    @NonNull
    private static String twoDigits(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
