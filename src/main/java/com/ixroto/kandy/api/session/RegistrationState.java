/*
 * Two registration states reported through SessionListener.onRegistrationStateChanged.
 */
package com.ixroto.kandy.api.session;

public enum RegistrationState {
    UNREGISTERED,
    REGISTERED;

    private RegistrationState() {
    }
}
