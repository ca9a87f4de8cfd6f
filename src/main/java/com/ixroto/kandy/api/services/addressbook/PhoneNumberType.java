/*
 * Enumerates phone-number kinds, each with a fixed integer code, and maps display labels onto
 * them.
 */
package com.ixroto.kandy.api.services.addressbook;

public enum PhoneNumberType {
    /**
     * The codes run from 0 to 11 in declaration order, so inserting a constant in the middle does
     * not shift the existing codes.
     */
    UNKNOWN(0x00), MOBILE(0x01), WORK(0x02), FAX_WORK(0x03), FAX_HOME(0x04), OTHER(0x05), CALLBACK(0x06), CAR(0x07), WORK_MOBILE(0x08), WORK_PAGER(0x09), HOME(0x0A), PHONE(0x0B);
    private int mValue;

    PhoneNumberType(int value) {
        mValue = value;
    }

    /**
     * Compares case-insensitively against the whole label. "work" gives WORK and "WORK MOBILE"
     * gives WORK_MOBILE, but "work-mobile" gives UNKNOWN. A null argument matches nothing and also
     * gives UNKNOWN. UNKNOWN is reached only through this fallback.
     */
    public static PhoneNumberType fromString(String type) {
        if ("Work".equalsIgnoreCase(type))
            return WORK;
        if ("Home".equalsIgnoreCase(type))
            return HOME;
        if ("Car".equalsIgnoreCase(type))
            return CAR;
        if ("Mobile".equalsIgnoreCase(type))
            return MOBILE;
        if ("Other".equalsIgnoreCase(type))
            return OTHER;
        if ("Work mobile".equalsIgnoreCase(type))
            return WORK_MOBILE;
        if ("Work pager".equalsIgnoreCase(type))
            return WORK_PAGER;
        if ("Callback".equalsIgnoreCase(type))
            return CALLBACK;
        if ("fax home".equalsIgnoreCase(type))
            return FAX_HOME;
        if ("fax work".equalsIgnoreCase(type))
            return FAX_WORK;
        if ("Phone".equalsIgnoreCase(type))
            return PHONE;
        return UNKNOWN;
    }

    /**
     * Returns the constructor code; for example, HOME gives 10.
     */
    public final int getValue() {
        return mValue;
    }
}
