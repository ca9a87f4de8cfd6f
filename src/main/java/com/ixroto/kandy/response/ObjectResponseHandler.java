package com.ixroto.kandy.response;

import com.ixroto.kandy.api.services.events.MessageCallback;

/**
 * Keeps the MessageCallback typed for getResult. onSuccess is the inherited one, which casts the
 * listener to VoidCallback.
 */
public final class ObjectResponseHandler extends DefaultResponseHandler
{
    private MessageCallback listener2;

    public ObjectResponseHandler(MessageCallback listener)
    {
        super(listener);
        this.listener2 = listener;
    }

    public final MessageCallback getResult()
    {
        return listener2;
    }
}
