package com.ixroto.kandy.api.services.events2;

/** The result of a conversation pull as the app takes it: whether the history has ended. */
public abstract class ConversationPullCallback extends StatusHandler {
    public abstract void a(boolean endOfEvents);

    public abstract void a(int responseCode, String err);

    @Override
    public void onStatus(boolean endOfEvents) {
        a(endOfEvents);
    }

    @Override
    public void handleEvent(int responseCode, String err) {
        a(responseCode, err);
    }
}
