/*
 * Callback base for signupWithEmail, which reports the resulting KandyUser through onResult.
 */
package com.ixroto.kandy.api.call;

import com.ixroto.kandy.api.services.events.EventHandler;
import com.ixroto.kandy.api.services.events.KandyUser;

public abstract class MessageListener extends EventHandler {
    public MessageListener() {
    }

    public abstract void onResult(KandyUser user);
}
