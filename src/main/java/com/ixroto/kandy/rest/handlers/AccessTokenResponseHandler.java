package com.ixroto.kandy.rest.handlers;

import com.ixroto.kandy.api.services.events.EventHandler;
import com.ixroto.kandy.provisioning.params.StringWrapper;

/**
 * Handler for getting a {@link StringWrapper} object from the async methods
 */
public abstract class AccessTokenResponseHandler extends EventHandler {
    /**
     * Called after access token received.
     *
     * @param stringWrapper Encapsulated access token,
     *            the result of the async operation.
     */
    public abstract void onAccessTokenReceived(StringWrapper stringWrapper);
}
