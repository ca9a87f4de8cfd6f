/*
 * Builds a clock-time formatter that follows the device's 12- or 24-hour setting and the locale of
 * the app resources, and tests whether a character lies in the Unicode Hiragana block.
 */
package com.talsatix.helpers;

import android.support.annotation.NonNull;
import android.text.format.DateFormat;

import com.talsatix.KandyApplication;

import java.text.SimpleDateFormat;

public final class DateFormats {

    @NonNull
    public static SimpleDateFormat createTimeFormat() {
        SimpleDateFormat timeFormat;
        // The setting is read on each call. A formatter built before the user switches modes keeps
        // the old pattern, so 14:05 prints as "14:05" in 24-hour mode or as "02:05 PM" in an
        // English locale.
        if (DateFormat.is24HourFormat(KandyApplication.getInstance().getAppContext())) {
            timeFormat = new SimpleDateFormat("HH:mm", KandyApplication.getInstance().getAppContext().getResources().getConfiguration().locale);
        } else {
            timeFormat = new SimpleDateFormat("hh:mm a", KandyApplication.getInstance().getAppContext().getResources().getConfiguration().locale);
        }
        return timeFormat;
    }

    public static boolean isHiragana(char c) {
        return  (Character.UnicodeBlock.HIRAGANA == Character.UnicodeBlock.of(c));
    }

}
