/*
 * Implements the single-letter overloads of KandySdk.History as default methods, each forwarding
 * to a named method. UserAddress arguments are converted to UserUri through ApiAdapters first, so
 * implementers only write the named methods.
 */
package com.ixroto.kandy.api.services.events2;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.VoidCallback;

import java.util.List;

public interface EventsListener extends com.ixroto.kandy.api.KandySdk.History {
    void onParticipantsUpdated(List<UserUri> participants, VoidCallback voidCallback);

    void onEventsRead(List<String> eventIds, UserUri userUri, VoidCallback voidCallback);

    void onEventReceived(long timestamp, ResultHandler resultHandler);

    void onMessageStatus(UserUri userUri, int count, long timestamp, StatusHandler statusHandler);

    void onAckReceived(VoidCallback voidCallback);

    void onDeletedEventsReceived(DeletedEventListener deletedEventListener);

    void unregisterListener(DeletedEventListener deletedEventListener);

    /**
     * The overloads of a differ only in parameter types. A lone VoidCallback means an
     * acknowledgement, while a list of addresses or of event ids together with a VoidCallback
     * means participants updated or events read.
     */
    @Override
    default void a(VoidCallback listener) {
        onAckReceived(listener);
    }

    /**
     * The ConversationPullCallback is passed on unchanged as the StatusHandler argument of
     * onMessageStatus.
     */
    @Override
    default void a(com.ixroto.kandy.api.services.calls.UserAddress user, int count, long timestamp, ConversationPullCallback listener) {
        onMessageStatus(com.ixroto.kandy.api.ApiAdapters.uri(user), count, timestamp, listener);
    }

    @Override
    default void a(java.util.ArrayList<com.ixroto.kandy.api.services.calls.UserAddress> users, VoidCallback listener) {
        onParticipantsUpdated(com.ixroto.kandy.api.ApiAdapters.uris(users), listener);
    }

    @Override
    default void a(java.util.ArrayList<String> eventIds, com.ixroto.kandy.api.services.calls.UserAddress user, VoidCallback listener) {
        onEventsRead(eventIds, com.ixroto.kandy.api.ApiAdapters.uri(user), listener);
    }

    @Override
    default void a(long timestamp, ResultHandler listener) {
        onEventReceived(timestamp, listener);
    }
}
