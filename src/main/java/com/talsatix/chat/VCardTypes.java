/*
 * Maps vCard type parameter names to numeric codes for phones and for emails. Lookups upper-case
 * the name in the English locale and compare it with the enum constant names.
 */
package com.talsatix.chat;

import android.support.annotation.NonNull;

import java.util.Locale;

public final class VCardTypes
{
    public enum PhoneType
    {
        CUSTOM(0),
        HOME(1),
        MOBILE(2),
        WORK(3),
        FAX_WORK(4),
        FAX_HOME(5),
        PAGER(6),
        OTHER(7),
        CALLBACK(8);

        private int _code;

        private PhoneType(final int c) {
            _code = c;
        }

        @SuppressWarnings("SameParameterValue")
        public static int getCode(@NonNull final String aType) {
            final String type = aType == null ? "" : aType.toUpperCase(Locale.ENGLISH);
            // The default of 1 is returned when no constant matches, including a null type, which
            // becomes "". Only "CUSTOM" gives 0. For example, "mobile" becomes "MOBILE" and gives
            // 2, while "cell" matches nothing and gives 1.
            int code = 1;
            for (final PhoneType t : VCardTypes.PhoneType.values())
                if (t.toString().equals(type)) {
                    code = t._code;
                    break;
                }
            return code;
        }
    }

    public enum EmailType
    {
        CUSTOM(0),
        HOME(1),
        WORK(2),
        OTHER(3),
        MOBILE(4);

        private int _code;

        private EmailType(final int c) {
            _code = c;
        }

        public static int getCode(@NonNull final String aType) {
            final String type = aType == null ? "" : aType.toUpperCase(Locale.ENGLISH);
            // Same matching as for phones, with a default of 1. For example, "work" gives 2 and
            // "pager" gives 1.
            int code = 1;
            for (final EmailType t : VCardTypes.EmailType.values())
                if (t.toString().equals(type)) {
                    code = t._code;
                    break;
                }
            return code;
        }
    }

}
