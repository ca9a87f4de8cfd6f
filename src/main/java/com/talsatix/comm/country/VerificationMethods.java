package com.talsatix.comm.country;

import android.support.annotation.NonNull;

import com.ixroto.kandy.api.call.ChannelType;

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
         * Converting verification channel into {@link ChannelType}
         * @param verificationMethod type of verification channel to convert
         * @return {@link ChannelType}
         */
        @NonNull
        public static ChannelType convertKandyValidationMethoud(@NonNull VerificationMethod verificationMethod) {
            switch (verificationMethod) {
                case SMS:
                    return ChannelType.SMS;
                case EMAIL:
                    return ChannelType.SMS;
                case CALL:
                    return ChannelType.CALL;
                case OTHER:
                    return ChannelType.SMS;
                default:
                    return ChannelType.SMS;
            }

        }
    }
}
