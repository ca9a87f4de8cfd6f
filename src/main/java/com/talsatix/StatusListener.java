/*
 * Callbacks for group record updates and for coded error messages.
 */
package com.talsatix;

public abstract interface StatusListener
{
  public abstract void onUpdate(GroupRecord groupRecord);
  
  public abstract void onErrorMessage(int code, String message);
}
