package com.ixroto.kandy.communication.websocket;

import com.ixroto.kandy.api.services.chats.OutgoingMessage;

import java.util.ArrayList;

/**
 * Callbacks for socket open, close, failure and received message batches; the manager implements
 * and relays them.
 */
public interface WebSocketListener {

    /** Notifies that the socket is connected and able to send and receive messages. */
    void onSocketConnected();

    void onSocketDisconnected(int code, String reason, boolean remote);

    void onSocketFailedWithError(Exception error);

    void onMessagesReceived(ArrayList<OutgoingMessage> events);
}
