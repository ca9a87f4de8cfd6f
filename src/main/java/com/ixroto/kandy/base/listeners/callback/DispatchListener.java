/*
 * Session-facing contract for registering and removing SessionListeners and for connecting by id
 * or by UserUri plus custom data, or logging in, each reporting through a ConnectionListener. It
 * also covers setting service and registration listeners, refresh and reset, and reading the
 * access settings and connection state. EventDispatcher supplies only the add and remove methods.
 */
package com.ixroto.kandy.base.listeners.callback;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.session.ConnectionListener;
import com.ixroto.kandy.api.session.ConnectionState;
import com.ixroto.kandy.api.session.RegistrationListener;
import com.ixroto.kandy.api.session.SessionListener;
import com.ixroto.kandy.settings2.AccessSettings;
import com.ixroto.kandy.settings2.ServiceListener;

public interface DispatchListener {
    public void addListener(SessionListener callback);

    public void removeListener(SessionListener callback);

    public void reset();

    public AccessSettings getAccessSettings();

    public void connectById(String id, ConnectionListener callback);

    public void connect(final UserUri uri, final String customData, ConnectionListener callback);

    public void login(final UserUri uri, final String customData, ConnectionListener callback);

    public void setServiceListener(final ServiceListener callback);

    void setRegistrationListener(RegistrationListener li);

    void refresh(VoidCallback callback);

    public ConnectionState getState();
}
