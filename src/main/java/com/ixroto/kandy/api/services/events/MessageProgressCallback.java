package com.ixroto.kandy.api.services.events;

/** A message callback as the app writes it: success, status of the message on its way, failure. */
public abstract class MessageProgressCallback extends OperationCallback {
    public abstract void a(com.ixroto.kandy.api.services.chats.MessageProgress progress);

    @Override
    public void onMessage(com.ixroto.kandy.api.services.chats.MessageStatusInfo messageInfo) {
        a(messageInfo);
    }
}
