package com.talsatix.chat.core.utils;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Tells phone numbers from other addresses (user names, e-mails, SIP URIs) and gives their digits
 * or a display form.
 */
public final class PhoneNumberValidator {

    /** Characters a typed or stored phone number may hold besides digits. */
    private static final String SEPARATORS = "+-() ./";

    private PhoneNumberValidator() {
    }

    /**
     * @return true when the value is empty or holds anything but digits, separators and the dial
     *         characters '*', '#' and ','
     */
    public static boolean isNotPhoneNumber(String value) {
        if (TextUtils.isEmpty(value)) {
            return true;
        }
        boolean hasDigit = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isDigit(c)) {
                hasDigit = true;
            } else if (SEPARATORS.indexOf(c) < 0 && c != '*' && c != '#' && c != ',') {
                return true;
            }
        }
        return !hasDigit;
    }

    /**
     * @return the digits of a value written as a phone number, or null when it holds letters or
     *         no digit at all (a name, for example)
     */
    public static String getDigits(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder digits = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isDigit(c)) {
                digits.append(c);
            } else if (SEPARATORS.indexOf(c) < 0) {
                return null;
            }
        }
        return digits.length() == 0 ? null : digits.toString();
    }

    /**
     * @return true for "sip:" addresses and user@host forms
     */
    public static boolean isSipUri(String value) {
        return value != null && (value.regionMatches(true, 0, "sip:", 0, 4) || value.indexOf('@') > 0);
    }

    /**
     * Formats a number the way the device's country writes it ("5551234" may become "555-1234").
     * Anything that is not a phone number, or that the platform can't format, comes back as given.
     */
    public static String formatNumber(String value) {
        if (isNotPhoneNumber(value)) {
            return value;
        }
        String formatted = PhoneNumberUtils.formatNumber(value, Locale.getDefault().getCountry());
        return formatted != null ? formatted : value;
    }

    /**
     * Display form of a stored number: separators are dropped, then the number is formatted.
     */
    public static String normalizeForDisplay(String value) {
        if (isNotPhoneNumber(value)) {
            return value;
        }
        return formatNumber(PhoneNumberUtils.normalizeNumber(value));
    }
}
