/*
 * Wraps a ResponseCallback and routes a request's outcome to it. Errors always go to onError,
 * while the default success path assumes an EmptyCallback.
 */
package com.talsatix.contacts.profile;

import org.json.JSONObject;

public class ResponseHandler
{
    protected ResponseCallback callback;

    public ResponseHandler(ResponseCallback responseCallback)
    {
        callback = responseCallback;
    }

    /**
     * Ignores the response body; subclasses such as FullProfileCallback override this to use it.
     */
    public void handleSuccess(JSONObject response)
    {
        ((EmptyCallback) callback).onSuccess();
    }

    public final void reportError(int errorCode, String errorMessage)
    {
        callback.onError(errorCode, errorMessage);
    }
}
