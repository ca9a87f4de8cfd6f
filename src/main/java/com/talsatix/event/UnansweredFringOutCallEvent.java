/*
 * An outgoing call that went unanswered, shown with the unanswered timeline label and the
 * primary-text colour. Its log title depends on the call's destination: CallHelper chooses it from
 * callInfo, with the unanswered-call string passed along.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;

import com.talsatix.R;
import com.talsatix.helpers.CallHelper;

public final class UnansweredFringOutCallEvent extends FringOutCallEvent {

    @NonNull
    @Override
    public final EventType getEventType() {
        return EventType.UNANSWERED_FRING_OUT_CALL;
    }

    @Override
    public final int getSortOrder2() {
        return CallHelper.getCallLogTitleResForDestination(callInfo, R.string.unanswered_call);
    }

    @Override
    public final int getLayoutRes2() {
        return R.string.time_line_event_type_unanswered;
    }

    @Override
    public final int getTextColor() {
        return R.color.timeline_activity_chat_primary_text_color;
    }

}
