/*
 * Login session contract whose default methods implement KandySdk.Connection by translating into
 * its own calls. Addresses and listeners are converted through ApiAdapters before reaching login,
 * loginWithToken, addSessionListener and removeSessionListener. Status comes from
 * getConnectionState, and b() is a plain logout.
 */
package com.ixroto.kandy.api.session;

import com.ixroto.kandy.api.services.calls.UserUri;

public interface SessionManager extends com.ixroto.kandy.api.KandySdk.Connection {
    void login(UserUri userUri, String password, ConnectionListener listener);

    void loginWithToken(String credentials, ConnectionListener listener);

    void logout();

    void addSessionListener(SessionListener listener);

    void removeSessionListener(SessionListener listener);

    void setRegistrationListener(RegistrationListener listener);

    ConnectionState getConnectionState();

    @Override
    default ConnectionStatus a() {
        // Only CONNECTED maps to CONNECTED; DISCONNECTED, and also a null state, fall through to
        // DISCONNECTED.
        return getConnectionState() == ConnectionState.CONNECTED ? ConnectionStatus.CONNECTED : ConnectionStatus.DISCONNECTED;
    }

    @Override
    default void a(com.ixroto.kandy.api.services.calls.UserAddress user, String password, LoginListener listener) {
        login(com.ixroto.kandy.api.ApiAdapters.uri(user), password, com.ixroto.kandy.api.ApiAdapters.connection(listener));
    }

    @Override
    default void a(String accessToken, LoginListener listener) {
        loginWithToken(accessToken, com.ixroto.kandy.api.ApiAdapters.connection(listener));
    }

    @Override
    default void b() {
        logout();
    }

    @Override
    default void a(com.ixroto.kandy.api.a.ConnectionStatusListener listener) {
        addSessionListener(com.ixroto.kandy.api.ApiAdapters.session(listener));
    }

    @Override
    default void b(com.ixroto.kandy.api.a.ConnectionStatusListener listener) {
        removeSessionListener(com.ixroto.kandy.api.ApiAdapters.session(listener));
    }

    @Override
    default void a(final LogoutListener listener) {
        // The registration listener is set before logout is called, so a result reported during
        // logout already reaches the LogoutListener: onRegistrationResult calls a(), and
        // handleEvent passes eventId and json to a(int, String).
        setRegistrationListener(new RegistrationListener() {
            @Override
            public void onRegistrationResult() {
                listener.a();
            }

            @Override
            public void handleEvent(int eventId, String json) {
                listener.a(eventId, json);
            }
        });
        logout();
    }
}
