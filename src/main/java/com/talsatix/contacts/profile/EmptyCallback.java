/*
 * Callback for requests whose success carries no data; ResponseHandler.handleSuccess calls
 * onSuccess.
 */
package com.talsatix.contacts.profile;

public abstract class EmptyCallback extends ResponseCallback
{
    public abstract void onSuccess();
}
