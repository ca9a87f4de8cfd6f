package com.ixroto.kandy.api.services.events2;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.VoidCallback;

import java.util.List;

/**
 * Receives event-service notifications; each method takes the callback or handler through which
 * the result is reported back.
 */
public interface EventsListener {
    void onParticipantsUpdated(List<UserUri> participants, VoidCallback voidCallback);

    void onEventsRead(List<String> eventIds, UserUri userUri, VoidCallback voidCallback);

    void onEventReceived(long timestamp, ResultHandler resultHandler);

    void onMessageStatus(UserUri userUri, int count, long timestamp, StatusHandler statusHandler);

    void onAckReceived(VoidCallback voidCallback);

    void onDeletedEventsReceived(DeletedEventListener deletedEventListener);

    void unregisterListener(DeletedEventListener deletedEventListener);
}
