/*
 * Uses ResponseHandler's default success path, so the wrapped callback must be an EmptyCallback.
 */
package com.talsatix.contacts.profile;

public final class RemoveAdminCallback extends ResponseHandler
{
    public RemoveAdminCallback(ResponseCallback responseCallback)
    {
        super(responseCallback);
    }
}
