/*
 * Callback with one method per kind of deletion event, registered through EventsListener.
 */
package com.ixroto.kandy.api.services.events2;

public interface DeletedEventListener {
    void handleConversationsDeleted(ConversationsDeletedEvent conversationsDeletedEvent);

    void handleHistoryEventsDeleted(HistoryEventsDeletedEvent historyEventsDeletedEvent);
}
