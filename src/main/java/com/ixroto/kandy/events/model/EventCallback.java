/*
 * Declares one callback that is handed a list of outgoing messages along with a VoidCallback.
 */
package com.ixroto.kandy.events.model;

import com.ixroto.kandy.api.services.chats.OutgoingMessage;
import com.ixroto.kandy.api.services.events.VoidCallback;

import java.util.ArrayList;

public interface EventCallback {
    void onEvents(ArrayList<OutgoingMessage> outgoingMessages, VoidCallback callback);
}
