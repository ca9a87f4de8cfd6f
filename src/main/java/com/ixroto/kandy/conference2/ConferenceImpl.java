/*
 * Exposes conference-room operations through ConferenceRoomService as a lazily created singleton
 * with no state of its own. Each method looks up the conference manager from the KandyCore
 * components at call time and hands its arguments and callback straight to it. Outcomes therefore
 * reach callers only through the callbacks and listeners they pass in, and listener registration
 * is held by the manager. Three interface methods forward to manager methods with different names,
 * as noted at each of them below.
 */
package com.ixroto.kandy.conference2;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.conference.ConferenceDetailsCallback;
import com.ixroto.kandy.api.services.conference.ConferenceEventListener;
import com.ixroto.kandy.api.services.conference.ConferenceInviteResultHandler;
import com.ixroto.kandy.api.services.conference.ConferenceInvitees;
import com.ixroto.kandy.api.services.conference.ConferenceOrientation;
import com.ixroto.kandy.api.services.conference.ConferenceParticipantActionParams;
import com.ixroto.kandy.api.services.conference.ConferenceRoomCallback;
import com.ixroto.kandy.api.services.conference.ConferenceRoomService;
import com.ixroto.kandy.api.services.conference.NameDisplayMode;
import com.ixroto.kandy.api.services.conference.ParticipantsCallback;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.core.KandyCore;

import java.util.List;

public final class ConferenceImpl implements ConferenceRoomService {

    private static ConferenceImpl instance;

    private ConferenceImpl() {
        KandyLog.logDebug("KandyMultiPartyConferenceService", "KandyMultiPartyViewService:  init service ");
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still share a single ConferenceImpl.
     */
    public synchronized static ConferenceImpl getInstance() {
        if (instance == null) {
            instance = new ConferenceImpl();
        }
        return instance;
    }

    @Override
    public void addConferenceListener(ConferenceEventListener listener) {
        // The registration is kept by the manager; removeConferenceListener below undoes it
        // through unregisterNotificationListener.
        KandyCore.getInstance().getComponents().getConferenceManager().registerNotificationListener(listener);
    }

    @Override
    public void createConference(Boolean isPrivate, NameDisplayMode displayMode, ConferenceInvitees invitees, ConferenceOrientation conferenceOrientation, ConferenceRoomCallback listener) {
        KandyCore.getInstance().getComponents().getConferenceManager().createConferenceRoom(isPrivate, displayMode, invitees, conferenceOrientation, listener);
    }

    @Override
    public void performConferenceRequest(String conferenceToken, VoidCallback callback) {
        // Forwards the token and callback to the manager's endConferenceRoom.
        KandyCore.getInstance().getComponents().getConferenceManager().endConferenceRoom(conferenceToken, callback);
    }

    @Override
    public void getConferenceRoomDetails(String conferenceToken, ConferenceDetailsCallback callback) {
        KandyCore.getInstance().getComponents().getConferenceManager().getConferenceRoomDetails(conferenceToken, callback);
    }

    @Override
    public void inviteParticipants(String conferenceToken, ConferenceInvitees invitees, ConferenceInviteResultHandler listener) {
        KandyCore.getInstance().getComponents().getConferenceManager().inviteParticipants(conferenceToken, invitees, listener);
    }

    @Override
    public void getParticipantList(String conferenceToken, List<ConferenceParticipantActionParams> participants, ParticipantsCallback callback) {
        // Passes the token and participant action list to the manager's updateParticipantActions,
        // with the same ParticipantsCallback.
        KandyCore.getInstance().getComponents().getConferenceManager().updateParticipantActions(conferenceToken, participants, callback);
    }

    @Override
    public void removeParticipant(String token, String userName, VoidCallback callBack) {
        // Forwards the token and user name to the manager's joinConferenceRoom, with the same
        // callback.
        KandyCore.getInstance().getComponents().getConferenceManager().joinConferenceRoom(token, userName, callBack);
    }

    @Override
    public void removeConferenceListener(ConferenceEventListener listener) {
        KandyCore.getInstance().getComponents().getConferenceManager().unregisterNotificationListener(listener);
    }
}
