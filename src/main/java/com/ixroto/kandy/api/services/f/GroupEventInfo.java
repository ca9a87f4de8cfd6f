/*
 * Group event accessors for the uuid, timestamp, read flag, group id and status, with short-named
 * defaults that forward to them. h() also converts the group's UserUri into the app's UserAddress.
 */
package com.ixroto.kandy.api.services.f;

import com.ixroto.kandy.api.ApiAdapters;
import com.ixroto.kandy.api.services.calls.UserUri;

/** A group event as the app reads it (GroupParticipantEvent). */
public interface GroupEventInfo extends com.ixroto.kandy.api.services.chats.KandyEventInfo {
    void setStatus(com.ixroto.kandy.api.services.events.VoidCallback callback);

    java.util.UUID getUuid();

    long getTimestamp();

    boolean isRead();

    UserUri getGroupId();

    /** Marks the event as received. */
    default void a(com.ixroto.kandy.api.services.events.OperationCallback listener) {
        // The OperationCallback is passed on as the VoidCallback that setStatus takes.
        setStatus(listener);
    }

    default java.util.UUID b() {
        return getUuid();
    }

    default long c() {
        return getTimestamp();
    }

    default boolean g() {
        return isRead();
    }

    /** The group. */
    default com.ixroto.kandy.api.services.calls.UserAddress h() {
        return ApiAdapters.record(getGroupId());
    }
}
