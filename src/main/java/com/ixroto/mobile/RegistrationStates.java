package com.ixroto.mobile;

/**
 * Whether the client holds a gateway subscription.
 */
public enum RegistrationStates {
    REGISTERED,
    UNREGISTERED
}
