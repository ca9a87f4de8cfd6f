package com.talsatix.helpers;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.talsatix.config.FeatureConfig;

/**
 * A utility for invalid number alert feature.
 */
public final class InvalidNumberFilter {

    /**
     * Check if the provided number should trigger the invalid number alert or not.
     *
     * @param number Provided number.
     * @return {@code true} if the invalid number alert should be shown. {@code false} otherwise.
     */
    public static boolean shouldAlertInvalidNumber(@NonNull String number) {
        // The feature flag must be on. The emptiness check has to come before charAt(0), and an
        // empty number never alerts.
        if (FeatureConfig.getBoolean2("featureShow_invalidNumberAlert") && !TextUtils.isEmpty(number)) {
            // Numbers starting with '*' never trigger the alert.
            if ('*' == number.charAt(0)) {
                return false;
            }

            // Numbers of 6 to 8 characters trigger the alert.
            final int length = number.length();
            // Example: "123456" alerts, while "12345" and "123456789" do not.
            if (5 < length && 9 > length) {
                return true;
            }
        }
        return false;
    }

}
