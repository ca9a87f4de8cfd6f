/*
 * Audio call event of type FRINGIN_CALL that supplies the fixed colors, icons and strings
 * BaseFringInCallEvent asks for. Both color getters return the same resource,
 * timeline_fring_out_call.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;

import com.talsatix.R;
import com.talsatix.camera.CallType;

/**
 * Audio variant of BaseFringInCallEvent. Here getTitleRes and getSubtitleRes return drawables, and
 * getLayoutRes2 and getSortOrder2 return strings. The last two stay overridable.
 */
public class FringInCallEvent extends BaseFringInCallEvent {
    /**
     * Final, so every subclass, FringInCallWithNumber included, stays an AUDIO call.
     */
    @NonNull
    @Override
    protected final CallType getCallType()
    {
        return CallType.AUDIO;
    }

    /**
     * Not final, unlike the color and icon getters, so a subclass may report another event type.
     */
    @Override
    public EventType getEventType() {
        return EventType.FRINGIN_CALL;
    }

    @Override
    public final int getDescriptionColor() {
        return R.color.timeline_fring_out_call;
    }

    @Override
    public final int getCallTypeColor() {
        return R.color.timeline_fring_out_call;
    }

    @Override
    public final int getIconRes() {
        return R.drawable.call_log_call;
    }

    @Override
    public final int getTitleRes() {
        return R.drawable.storyline_ingoingcall;
    }

    @Override
    public int getLayoutRes2() {
        return R.string.time_line_event_type_fringin_call;
    }

    @Override
    public final int getSubtitleRes() {
        return R.drawable.storyline_fringin_selector;
    }

    @Override
    public int getSortOrder2() {
        return R.string.fring_in_call;
    }
}
