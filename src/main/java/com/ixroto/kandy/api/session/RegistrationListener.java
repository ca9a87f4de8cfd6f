/*
 * Callback base set through SessionManager.setRegistrationListener; onSuccess forwards to the
 * abstract onRegistrationResult.
 */
package com.ixroto.kandy.api.session;

import com.ixroto.kandy.api.services.events.EventHandler;

public abstract class RegistrationListener extends EventHandler {
    public RegistrationListener() {
    }

    public abstract void onRegistrationResult();

    public void onSuccess() {
        onRegistrationResult();
    }
}
