/*
 * Provision variant stored by ProvisionLaunchRoute; DefaultLaunchRoute and NonProvisionLaunchRoute
 * always report DEFAULT.
 */
package com.talsatix.launch;

public enum  ProvisionType {
    DEFAULT,
    DOMESTIC_PROVISION,
    INTERNATIONAL_PROVISION
}
