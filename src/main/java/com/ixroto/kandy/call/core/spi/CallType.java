/*
 * Routing categories for a call. toString gives a label for four of them, e.g. VOIP prints IP2IP,
 * and the constant name for the rest, e.g. GSM prints GSM.
 */
package com.ixroto.kandy.call.core.spi;

public enum CallType {
    UNKNOWN,
    VOIP,
    PSTN,
    SIP_TRUNK,
    IN,
    SIP,
    GSM,
    TEST;

    @Override
    public final String toString() {
        switch (this) {
            case VOIP:
                return new String("IP2IP");
            case PSTN:
                return new String("IP2PSTN");
            case IN:
                return new String("PSTN2IP");
            case SIP_TRUNK:
                return new String("IP2SIPTRUNK");
            default:
                return super.toString();
        }
    }
}
