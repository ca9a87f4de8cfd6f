package com.talsatix.comm.country;

import android.support.annotation.NonNull;

import com.ixroto.kandy.api.call.g;

/**
 * Methods of verification
 *
 */

public final class VerificationMethods {

    /**
     * Types of verification channels
     */
    public enum VerificationMethod {
        SMS,
        EMAIL,
        CALL,
        OTHER;

        /**
         * Converting verification channel into {@link g}
         * @param verificationMethod type of verification channel to convert
         * @return {@link g}
         */
        @NonNull
        public static g convertKandyValidationMethoud(@NonNull VerificationMethod verificationMethod) {
            switch (verificationMethod) {
                case SMS:
                    return g.SMS;
                case EMAIL:
                    return g.SMS;
                case CALL:
                    return g.CALL;
                case OTHER:
                    return g.SMS;
                default:
                    return g.SMS;
            }

        }
    }
}
