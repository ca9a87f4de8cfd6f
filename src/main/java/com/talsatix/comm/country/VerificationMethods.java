package com.talsatix.comm.country;

import android.support.annotation.NonNull;

import com.ixroto.kandy.api.call.ValidationChannel;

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
         * Converting verification channel into {@link ValidationChannel}
         * @param verificationMethod type of verification channel to convert
         * @return {@link ValidationChannel}
         */
        @NonNull
        public static ValidationChannel convertKandyValidationMethoud(@NonNull VerificationMethod verificationMethod) {
            switch (verificationMethod) {
                case SMS:
                    return ValidationChannel.SMS;
                case EMAIL:
                    return ValidationChannel.SMS;
                case CALL:
                    return ValidationChannel.CALL;
                case OTHER:
                    return ValidationChannel.SMS;
                default:
                    return ValidationChannel.SMS;
            }

        }
    }
}
