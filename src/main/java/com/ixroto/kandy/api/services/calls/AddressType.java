package com.ixroto.kandy.api.services.calls;

/**
 * A type of address.<br> {@link #CONTACT} type refers to the address of the user.<br> {@link #GROUP}
 * address type refers to the address of the group, in case it should be used in Group Service.<br>
 */
public enum AddressType {
    CONTACT, GROUP;

    /**
     * 0 and 1 map to CONTACT and GROUP; any other value returns null.
     */
    public static AddressType fromInt(final int type) {
        switch (type) {
            case 0:
                return CONTACT;

            case 1:
                return GROUP;

            default:
                return null;
        }
    }

    /**
     * Inverse of fromInt; a null type throws NullPointerException from the switch.
     */
    public static int toInt(final AddressType type) {
        switch (type) {
            case CONTACT:
                return 0;

            case GROUP:
                return 1;

            default:
                return -1;
        }
    }
}
