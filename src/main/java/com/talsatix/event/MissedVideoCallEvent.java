/*
 * Missed call event for VIDEO calls, with red colors, a fixed call state, and a subtitle and tag
 * built from the title. The label, subtitle, ticker, icon and subtitle drawable stay overridable,
 * and MissedConferenceCallEvent replaces all of them.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;

import com.talsatix.R;
import com.talsatix.camera.CallType;
import com.talsatix.camera.RouteFlags;

public class MissedVideoCallEvent extends MissedCallEvent {
	@Override
	public EventType getEventType() {
		return EventType.MISSED_VIDEO_CALL;
	}

	/**
	 * Final, so every subclass stays a VIDEO call.
	 */
	@NonNull
	@Override
	protected final CallType getCallType()
	{
		return CallType.VIDEO;
	}

	@Override
	public CharSequence getLabel() {
		return resources.getString(R.string.event_missed_video_text);
	}

	@Override
	public String getSubtitle() {
		// Inserts getTitle() into the missed video format string; getTag returns that same title.
		return String.format(resources.getString(R.string.notification_missed_video_text), getTitle());
	}

	@Override
	public String getContactName() {
		return resources.getString(R.string.notification_missed_video_ticker);
	}

	@Override
	public final String getTag() {
		// Final, so MissedConferenceCallEvent also tags by title.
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
	public int getIconRes() {
		return R.drawable.call_log_miss_vdo;
	}

	@Override
	public int getSubtitleRes() {
		return R.drawable.storyline_missvideo_selector;
	}
	@Override
	public final int getSortOrder2() {
		return R.string.fring_video_call;
	}
}
