/*
 * Describes an outgoing call placed through the FringOut route: an audio call with route flag
 * SECOND_MODE, the outgoing icon and FringOut colours. Unlike the base class, it also treats two
 * events as the same when they share peer and event type, even when their record ids differ.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;

import com.talsatix.R;
import com.talsatix.UserId;
import com.talsatix.camera.CallType;
import com.talsatix.camera.RouteFlags;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.helpers.CallHelper;

/**
 * This call is FringOut outgoing call event created when a call was attempted in "Fring out" mode
 */
public class FringOutCallEvent extends CallEvent
{

	/**
	 * {@inheritDoc}
	 */
	@NonNull
	@Override
	public final int getCallState()
	{
		return RouteFlags.SECOND_MODE;
	}

	@Override
	@NonNull
	protected final CallType getCallType()
	{
		return CallType.AUDIO;
	}

	@Override
	public final int getIconRes()
	{
		return R.drawable.call_log_call_out;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isSameEvent(@NonNull BaseEvent event)
	{
		// For example, FRINGOUT_CALL events to one user with record ids 5 and 9 match here, though
		// the base check comparing ids would not. With a null userId, only the base check applies.
		return super.isSameEvent(event) || (null != userId && userId.equals(event.userId) && event.getEventType() == getEventType());
	}

	@Override
	public final void setUserId(UserId userId)
	{
		super.setUserId(userId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final long store(@NonNull EventsTable table)
	{
		return super.store(table);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int getTitleRes()
	{
		return R.drawable.storyline_outgoingcall;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int getSubtitleRes()
	{
		return R.drawable.storyline_fringout_selector;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int getColorRes()
	{
		return R.color.timeline_fring_out_call;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int getCallTypeColor()
	{
		return R.color.timeline_fring_out_call;
	}

	@Override
	public EventType getEventType()
	{
		return EventType.FRINGOUT_CALL;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getLayoutRes2()
	{
		return R.string.time_line_event_type_fringout;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSortOrder2()
	{
		return CallHelper.getCallLogTitleResForDestination(callInfo, R.string.method_fring_out);
	}
}
