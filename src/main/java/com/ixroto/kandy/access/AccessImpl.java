/*
 * Exposes session access through the SessionManager interface as a lazily created singleton that
 * keeps no state of its own. Every method fetches the access manager from the KandyCore components
 * at call time and forwards its arguments unchanged, so connection state, listeners and login all
 * live in that manager.
 */
package com.ixroto.kandy.access;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.session.ConnectionListener;
import com.ixroto.kandy.api.session.ConnectionState;
import com.ixroto.kandy.api.session.RegistrationListener;
import com.ixroto.kandy.api.session.SessionListener;
import com.ixroto.kandy.api.session.SessionManager;
import com.ixroto.kandy.core.KandyCore;

/**
 * Implementation of {@link SessionManager} interface
 */
public final class AccessImpl implements SessionManager {

    private static AccessImpl instance;

    private AccessImpl() {
        KandyLog.logDebug("KandyAccess", "initialize KandyAccess");
    }

    /**
     * Synchronized so that concurrent first calls create just one instance; with the constructor
     * private, this is the only way to obtain one.
     */
    public synchronized static AccessImpl getInstance() {
        if (instance == null) {
            instance = new AccessImpl();
        }
        return instance;
    }

    @Override
    public ConnectionState getConnectionState() {
        return KandyCore.getInstance().getComponents().getAccessManager().getState();
    }


    @Override
    public void addSessionListener(SessionListener listener) {
        KandyCore.getInstance().getComponents().getAccessManager().addListener(listener);
    }

    @Override
    public void setRegistrationListener(RegistrationListener listener) {
        KandyCore.getInstance().getComponents().getAccessManager().setRegistrationListener(listener);
    }

    @Override
    public void login(UserUri userUri, String pass, ConnectionListener connectionListener) {
        KandyCore.getInstance().getComponents().getAccessManager().login(userUri, pass, connectionListener);
    }

    @Override
    public void loginWithToken(String token, ConnectionListener connectionListener) {
        // Token login goes through the access manager's connectById rather than login, with the
        // same connection listener.
        KandyCore.getInstance().getComponents().getAccessManager().connectById(token, connectionListener);
    }

    @Override
    public void logout() {
        // Logging out is done by resetting the access manager.
        KandyCore.getInstance().getComponents().getAccessManager().reset();
    }

    @Override
    public void removeSessionListener(SessionListener listener) {
        KandyCore.getInstance().getComponents().getAccessManager().removeListener(listener);
    }
}
