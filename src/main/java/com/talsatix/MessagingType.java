/*
 * Two messaging kinds with codes 0 and 1; fromString maps RCS in any letter case to SMS_RCS and
 * every other string to SMS.
 */
package com.talsatix;

public enum MessagingType {
    SMS(0), SMS_RCS(1);

    private int value;

    MessagingType(int value) {
        this.value = value;
    }

    public final int toInt() {
        return value;
    }

     public static MessagingType fromString(String value) {
        if (value.equalsIgnoreCase("RCS")) {
            return SMS_RCS;
        } else {
            return SMS;
        }
    }
}
