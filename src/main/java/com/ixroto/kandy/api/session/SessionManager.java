package com.ixroto.kandy.api.session;

import com.ixroto.kandy.api.services.calls.UserUri;

/**
 * Offers two connect forms: a user URI with a password, or a single credentials string. Both
 * report through the listener.
 */
public interface SessionManager {
    void connect(UserUri userUri, String password, ConnectionListener listener);

    void connect(String credentials, ConnectionListener listener);

    void disconnect();

    void addSessionListener(SessionListener listener);

    void removeSessionListener(SessionListener listener);

    void addRegistrationListener(RegistrationListener listener);

    ConnectionState getConnectionState();
}
