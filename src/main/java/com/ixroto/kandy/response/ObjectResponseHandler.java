/*
 * Default handler that also keeps its listener as a MessageCallback, which getResult returns
 * unchanged.
 */
package com.ixroto.kandy.response;

import com.ixroto.kandy.api.services.events.MessageCallback;

public final class ObjectResponseHandler extends DefaultResponseHandler
{
    private MessageCallback messageCallback;

    public ObjectResponseHandler(MessageCallback listener)
    {
        super(listener);
        this.messageCallback = listener;
    }

    public final MessageCallback getResult()
    {
        return messageCallback;
    }
}
