/*
 * Missed call event for AUDIO calls with its own label, ticker, icons and red colors, and a call
 * state fixed to RouteFlags.FIRST_MODE. Its subtitle and tag are built from getTitle(). The event
 * type, label and inherited layout string stay overridable, which MissedHuntGroupCallEvent uses.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;

import com.talsatix.R;
import com.talsatix.camera.CallType;
import com.talsatix.camera.RouteFlags;

public class MissedVoiceCallEvent extends MissedCallEvent {
	@Override
	@NonNull
	public EventType getEventType() {
		return EventType.MISSED_VOICE_CALL;
	}

	@NonNull
	@Override
	protected final CallType getCallType()
	{
		return CallType.AUDIO;
	}

	@Override
	@NonNull
	public CharSequence getLabel() {
		return resources.getString(R.string.event_missed_voice_text);
	}

	@Override
	public final String getSubtitle() {
		// Inserts getTitle() into the missed voice format; being final, MissedHuntGroupCallEvent
		// reuses it.
		return String.format(resources.getString(R.string.notification_missed_voice_text), getTitle());
	}

	@Override
	@NonNull
	public final String getContactName() {
		return resources.getString(R.string.notification_missed_voice_ticker);
	}

	@Override
	public final String getTag() {
		return getTitle();
	}

	@Override
	@NonNull
	public final int getCallState() {
		return RouteFlags.FIRST_MODE;
	}

	@Override
	public final int getDescriptionColor()
	{
		return R.color.call_log_missed_call_red_color;
	}

	@Override
	public final int getCallTypeColor()
	{
		return R.color.call_log_missed_call_red_color;
	}

	@Override
	public final int getIconRes() {
		return R.drawable.call_log_miss_call;
	}

	@Override
	public final int getSubtitleRes() {
		return R.drawable.storyline_misscall_selector;
	}
	@Override
	public final int getSortOrder2() {
		// Same sort order string that IncomingVoiceCallEvent returns.
		return R.string.fring_call;
	}
}
