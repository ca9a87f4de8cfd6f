package com.ixroto.kandy.base.connect;

import com.ixroto.kandy.api.session.ConnectionListener;
import com.ixroto.kandy.settings2.SessionData;

/**
 * ConnectionListener that also gets the parsed SessionData after a successful connect response.
 */
public abstract class ConnectResponse extends ConnectionListener {
    /**
     * Called with the data parsed from a successful connect response.
     * @param data See information about the registered user in {@link SessionData}
     */
    public abstract void onConnected(final SessionData data);
}
