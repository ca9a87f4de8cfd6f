/*
 * Handles responses that carry no payload: onSuccess ignores the body and calls
 * VoidCallback.onResult. Streaming is unsupported here, and subclasses that consume raw streams
 * override parseStream.
 */
package com.ixroto.kandy.response;

import com.ixroto.kandy.api.services.events.EventHandler;
import com.ixroto.kandy.api.services.events.VoidCallback;

import java.io.InputStream;

import org.json.JSONObject;

public class DefaultResponseHandler extends ResponseHandler
{
    public DefaultResponseHandler(EventHandler listener)
    {
        super(listener);
    }

    public void parseStream(InputStream inputStream, long responseLength)
    {
        throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public void onSuccess(JSONObject responseBodyJson)
    {
        // The listener must be a VoidCallback or the cast throws ClassCastException; a null
        // listener makes success a no-op.
        if( listener != null )
        {
            ((VoidCallback)listener).onResult();
        }
    }
}
