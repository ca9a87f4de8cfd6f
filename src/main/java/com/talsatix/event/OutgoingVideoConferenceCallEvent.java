/*
 * Describes an outgoing video conference call recorded against a group contact. It is built either
 * empty or from conference room details, which are passed to GroupContactEvent. The participant
 * list is read from the inherited room details each time it is requested. Call state and colours
 * match the one-to-one outgoing video call.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;

import com.talsatix.R;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.camera.RouteFlags;

import java.util.ArrayList;
import java.util.List;

public final class OutgoingVideoConferenceCallEvent extends GroupContactEvent {

    public OutgoingVideoConferenceCallEvent() {
        super();
    }


    public OutgoingVideoConferenceCallEvent(com.ixroto.kandy.api.services.conference.ConferenceRoomDetails conferenceRoomDetails) {
        super (conferenceRoomDetails);
    }


    @NonNull
    @Override
    public final EventType getEventType() {
        return EventType.OUTGOING_VIDEO_CONFERENCE_CALL;
    }

    @Override
    public final long store(@NonNull EventsTable database) {
        return super.store(database);
    }

    @NonNull
    @Override
    public final List<String> getParticipants() {
        // A new list is built on each call, so callers may change it freely. It is empty when
        // roomDetails.e() returns null; otherwise it holds all names from e().b().
        final List<String> participants = new ArrayList<>();
        if (roomDetails.e() != null){
            participants.addAll(roomDetails.e().b());
        }
        return participants;
    }

    @NonNull
    @Override
    public final int getCallState() {
        return RouteFlags.SECOND_MODE;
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
    public final int getTitleRes() {
        return R.drawable.storyline_outgoingcall;
    }

}
