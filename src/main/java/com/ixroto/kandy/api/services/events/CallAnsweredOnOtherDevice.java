/*
 * An event whose only behavior is reporting CALL_ANSWERED_FROM_OTHER_DEVICE as its type.
 */
package com.ixroto.kandy.api.services.events;

import com.ixroto.kandy.events.model.EventType;

public final class CallAnsweredOnOtherDevice extends CallEvent
{
	@Override
	public final EventType getEventType()
	{
		return EventType.CALL_ANSWERED_FROM_OTHER_DEVICE;
	}
}
