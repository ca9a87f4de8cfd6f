/*
 * Selects which route LaunchRouteFactory creates, one route class per constant.
 */
package com.talsatix.launch;

public enum LaunchState {
    DEFAULT,
    NON_PROVISION,
    PROVISION
}
