/*
 * Video call event of type INCOMING_VIDEO_CALL that fixes the call type, call state and display
 * resources for the timeline and call log. The color, icon, title and subtitle getters are final,
 * while the event type, layout string and sort order string stay overridable.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;

import com.talsatix.camera.CallType;
import com.talsatix.camera.RouteFlags;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.R;

public class IncomingVideoCallEvent extends CallEvent {

    @NonNull
    @Override
    protected final CallType getCallType()
    {
        return CallType.VIDEO;
    }

    @Override
    public EventType getEventType() {
        return EventType.INCOMING_VIDEO_CALL;
    }

    @Override
    public final long store(@NonNull EventsTable contactsDb) {
        return super.store(contactsDb);
    }

    @Override
    @NonNull
    public final int getCallState() {
        // The same RouteFlags.FIRST_MODE value that the voice, conference and missed call events
        // return.
        return RouteFlags.FIRST_MODE;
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
    public final int getIconRes() {
        return R.drawable.call_log_vdo;
    }

    @Override
    public final int getTitleRes() {
        return R.drawable.storyline_ingoingcall;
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
