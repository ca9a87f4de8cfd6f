/*
 * Describes an outgoing video call in the call log and timeline. Final overrides fix the call type
 * to video, the call state to SECOND_MODE, and the colours, title icon and subtitle selector. The
 * class stays open, and its event type, timeline label and log title remain overridable. This lets
 * the unanswered variant change only its labels while keeping storage, state and colours.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;

import com.talsatix.R;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.camera.CallType;
import com.talsatix.camera.RouteFlags;

public class OutgoingVideoCallEvent extends CallEvent {

    @NonNull
    @Override
    protected final CallType getCallType() {
        return CallType.VIDEO;
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.OUTGOING_VIDEO_CALL;
    }

    @Override
    public final long store(@NonNull EventsTable database) {
        // This adds nothing to CallEvent's store, but because it is final, subclasses cannot
        // change how the record is written.
        return super.store(database);
    }

    @NonNull
    @Override
    public final int getCallState() {
        return RouteFlags.SECOND_MODE;
    }

    @Override
    public final int getIconRes() {
        return R.drawable.call_log_out_call;
    }

    @Override
    public final int getDescriptionColor() {
        return R.color.timeline_video_call;
    }

    @Override
    public final int getCallTypeColor() {
        return R.color.timeline_video_call;
    }

    @Override
    public final int getTitleRes() {
        return R.drawable.storyline_outgoingcall;
    }

    @Override
    public int getLayoutRes2() {
        return R.string.time_line_event_type_fring_video;
    }

    @Override
    public final int getSubtitleRes() {
        return R.drawable.storyline_video_selector;
    }

    @Override
    public int getSortOrder2() {
        return R.string.fring_video_call;
    }

}
