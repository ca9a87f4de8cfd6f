/*
 * Video conference call event built from the conference room details held by GroupContactEvent. It
 * reports the room's participants other than the current user, and fixes the call state, colors
 * and title drawable. The no-arg constructor leaves the room details to GroupContactEvent's own
 * default.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;

import com.ixroto.kandy.api.services.h.ConferenceParticipantInfo;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.camera.RouteFlags;
import com.talsatix.contacts.db.phones.EventsTable;

import java.util.ArrayList;
import java.util.List;

public final class IncomingVideoConferenceCallEvent extends GroupContactEvent {

	public IncomingVideoConferenceCallEvent()
	{
		super();
	}

	public IncomingVideoConferenceCallEvent(com.ixroto.kandy.api.services.conference.ConferenceRoomDetails roomDetails)
	{
		super(roomDetails);
	}

	@Override
	@NonNull
	public final EventType getEventType()
	{
		return EventType.INCOMING_VIDEO_CONFERENCE_CALL;
	}

	@Override
	public final long store(@NonNull EventsTable contactsDb) {
		// Final pass-through to GroupContactEvent.store, so storage cannot be changed further
		// down.
		return super.store(contactsDb);
	}

	@NonNull
	@Override
	public final List<String> getParticipants()
	{
		List<String> ids = new ArrayList<String>();
		String self = KandyApplication.getInstance().getUsername();

		// A null list gives an empty result instead of failing. Each entry whose id.b() equals the
		// current username is skipped, and duplicate ids are kept in order.
		if (roomDetails.b() != null) {
			for (ConferenceParticipantInfo id : roomDetails.b()) {
				if (!self.equals(id.b())) {
					ids.add(id.b());
				}
			}
		}
		return ids;
	}

	@Override
	@NonNull
	public final int getCallState() {
		return RouteFlags.FIRST_MODE;
	}

	@Override
	public final int getDescriptionColor()
	{
		return R.color.timeline_video_call;
	}

	@Override
	public final int getCallTypeColor()
	{
		return R.color.timeline_video_call;
	}

	@Override
	public final int getTitleRes()
	{
		return R.drawable.storyline_ingoingcall;
    }
}
