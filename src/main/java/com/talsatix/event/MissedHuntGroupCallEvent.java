/*
 * Missed voice call event of type MISSED_HUNT_GROUP_CALL, created already notified, with its own
 * label and layout string. Everything else comes from MissedVoiceCallEvent.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;

import com.talsatix.R;

public final class MissedHuntGroupCallEvent extends MissedVoiceCallEvent implements FixedNameEvent {
	public MissedHuntGroupCallEvent() {
		setNotified(true);
	}

	@Override
	@NonNull
	public final EventType getEventType() {
		return EventType.MISSED_HUNT_GROUP_CALL;
	}

	@Override
	@NonNull
	public final CharSequence getLabel() {
		return resources.getString(R.string.event_missed_hunt_group_call_text);
	}

	@Override
	public final int getLayoutRes2() {
		return R.string.time_line_event_type_missed_hunt_group_call;
	}
}
