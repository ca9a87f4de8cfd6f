/*
 * ApiAdapters.session produces only REGISTERED or UNREGISTERED.
 */
package com.ixroto.kandy.api.a;

public enum RegistrationStatus {
    REGISTERED, UNREGISTERED, REGISTRATION_FAILED
}
