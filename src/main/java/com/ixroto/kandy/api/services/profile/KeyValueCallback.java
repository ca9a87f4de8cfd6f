/*
 * An abstract event handler that receives a single key and its string value.
 */
package com.ixroto.kandy.api.services.profile;

import com.ixroto.kandy.api.services.events.EventHandler;

public abstract class KeyValueCallback extends EventHandler{
    public abstract void onKeyValueReceived(String key, String value);
}
