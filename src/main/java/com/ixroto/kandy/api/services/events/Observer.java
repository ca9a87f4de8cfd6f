/*
 * Declares a single update method that receives a VoidCallback.
 */
package com.ixroto.kandy.api.services.events;

public interface Observer
{
    public void onUpdate(VoidCallback callback);
}
