/*
 * Lists the non-Wi-Fi states the app distinguishes; the constants carry no data.
 */
package com.talsatix;

public enum NonWifiState {
    nonWifiDisallowed,
    nonWifiAllowed,
    limitedNonWifiOperations,
    nonWifiCauseLocationUnknown,
    nonWifiCauseLocationIsBlocked,
    none
}
