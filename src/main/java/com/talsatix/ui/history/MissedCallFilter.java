/*
 * Matches events whose type is one of six missed-call types, the same set that
 * HistoryCallsFragment shows for fragmentType 1. MissedCallsTask hands a new instance to the event
 * notifier's removeMatchingEvents.
 */
package com.talsatix.ui.history;

import android.support.annotation.NonNull;

import com.talsatix.event.BaseEvent;
import com.talsatix.event.EventNotifier;

import static com.talsatix.event.EventType.*;

final class MissedCallFilter implements EventNotifier.EventFilter {

    final HistoryCallsFragment.MissedCallsTask mMissedCallsTask;

    MissedCallFilter(HistoryCallsFragment.MissedCallsTask task) {
        mMissedCallsTask = task;
    }

    /**
     * A plain comparison of the event type, with no state used.
     */
    public final boolean matches(@NonNull BaseEvent item) {
        return item.getEventType() == MISSED_VOICE_CALL ||
                item.getEventType() == MISSED_VIDEO_CALL ||
                item.getEventType() == MISSED_FRINGIN_CALL ||
                item.getEventType() == MISSED_HUNT_GROUP_CALL ||
                item.getEventType() == MISSED_CONFERENCE_CALL ||
                item.getEventType() == MISSED_VIDEO_ROOM_CALL;
    }
}
