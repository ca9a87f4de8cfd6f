/*
 * Callback base for checkUserExists; the answer arrives as a BooleanWrapper in onResult.
 */
package com.ixroto.kandy.api.call;

import com.ixroto.kandy.api.services.events.EventHandler;
import com.ixroto.kandy.provisioning.params.BooleanWrapper;

public abstract class NotificationListener extends EventHandler {
    public NotificationListener() {
    }

    public abstract void onResult(BooleanWrapper value);
}
