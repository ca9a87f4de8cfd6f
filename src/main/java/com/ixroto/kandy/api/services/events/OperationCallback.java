package com.ixroto.kandy.api.services.events;

/**
 * A void callback as the app writes it: a() on success, a(code, error) on failure. Status
 * updates of a message on its way are ignored (MessageProgressCallback takes them).
 */
public abstract class OperationCallback extends MessageCallback {
    public abstract void a();

    public abstract void a(int responseCode, String err);

    @Override
    public void onResult() {
        a();
    }

    @Override
    public void handleEvent(int responseCode, String err) {
        a(responseCode, err);
    }

    @Override
    public void onMessage(com.ixroto.kandy.api.services.chats.MessageStatusInfo messageInfo) {
    }
}
