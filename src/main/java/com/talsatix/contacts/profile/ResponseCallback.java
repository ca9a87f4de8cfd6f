/*
 * Error side shared by every callback; ResponseHandler.reportError forwards the status code and
 * message here.
 */
package com.talsatix.contacts.profile;

public abstract class ResponseCallback
{
    public abstract void onError(int errorCode, String errorMessage);
}
