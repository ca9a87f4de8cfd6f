/*
 * Supplies the texts and drawables for a MISSED_FRINGIN_CALL audio event. The subtitle fills the
 * missed fring-in format with getTitle(), and the tag is the title itself. Its ticker string is
 * the same one MissedVoiceCallEvent uses, and its sort order string matches FringInCallEvent's.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;

import com.talsatix.R;
import com.talsatix.camera.CallType;
import com.talsatix.camera.RouteFlags;

/**
 * Missed fring-in audio call, created already marked notified. It extends BaseFringInCallEvent, not
 * MissedCallEvent. So it sets the red colors itself and gets neither the history intent nor
 * isIncoming from there.
 */
public final class MissedFringInCallEvent extends BaseFringInCallEvent {
	public MissedFringInCallEvent() {
		setNotified(true);
	}

	@NonNull
	@Override
	public final EventType getEventType() {
		return EventType.MISSED_FRINGIN_CALL;
	}

	@NonNull
	@Override
	protected final CallType getCallType() {
		return CallType.AUDIO;
	}

	@Override
	@NonNull
	public final CharSequence getLabel() {
		return resources.getString(R.string.event_missed_fringin_text);
	}

	@Override
	public final String getSubtitle() {
		return String.format(resources.getString(R.string.notification_missed_fringin_text), getTitle());
	}

	@Override
	@NonNull
	public final String getContactName() {
		return resources.getString(R.string.notification_missed_voice_ticker);
	}

	@Override
	public final String getTag() {
		// Returns the same text as getTitle(), so the tag changes along with the title.
		return getTitle();
	}

	@Override
	@NonNull
	public final int getCallState() {
		// RouteFlags.FIRST_MODE, the same call state the missed voice and video events return.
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
	public final int getTitleRes()
	{
		// Same arrow drawable that MissedCallEvent returns.
		return R.drawable.storyline_misscall_arrow;
	}

	@Override
	public final int getLayoutRes2() {
		return R.string.time_line_event_type_missed_fringin_call;
	}

	@Override
	public final int getSubtitleRes() {
		return R.drawable.storyline_fringin_missed_selector;
	}
	@Override
	public final int getSortOrder2() {
		return R.string.fring_in_call;
	}
}
