package com.ixroto.kandy.conference;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.conference.ConferenceEventListener;
import com.ixroto.kandy.api.services.conference.ConferenceRoomRemovedEvent;
import com.ixroto.kandy.api.services.conference.ConferenceInviteEvent;
import com.ixroto.kandy.api.services.conference.ParticipantHoldEvent;
import com.ixroto.kandy.api.services.conference.ParticipantJoinedEvent;
import com.ixroto.kandy.api.services.conference.ParticipantLeftEvent;
import com.ixroto.kandy.api.services.conference.ParticipantMuteEvent;
import com.ixroto.kandy.api.services.conference.ParticipantNameChangedEvent;
import com.ixroto.kandy.api.services.conference.ParticipantRemovedEvent;
import com.ixroto.kandy.api.services.conference.ParticipantUnholdEvent;
import com.ixroto.kandy.api.services.conference.ParticipantUnmuteEvent;
import com.ixroto.kandy.api.services.conference.ParticipantVideoDisabledEvent;
import com.ixroto.kandy.api.services.conference.ParticipantVideoEnabledEvent;
import com.ixroto.kandy.conference.service.ConferenceService;

import java.util.HashSet;
import java.util.Set;

/**
 * The abstract class {@code BaseConferenceService} introduces the
 * {@link ConferenceService} API methods and forwards conference events
 * to the registered listeners.
 */
public abstract class BaseConferenceService implements ConferenceEventListener, ConferenceService {

	/**
	 * Created on the first registration, so it stays null until then. Every dispatch method checks
	 * for null and drops events while no listener has registered. Being a HashSet, it ignores a
	 * second registration of the same listener and gives no fixed delivery order.
	 */
	private Set<ConferenceEventListener> listeners;

	/**
	 * Register a handler for receiving incoming conferences notifications
	 *
	 * @param listener
	 *            handler for receiving incoming conferences notifications
	 */
	@Override
	public final void registerNotificationListener(ConferenceEventListener listener) {

		// Creating the set here rather than at construction means an unregister before any
		// register does nothing.
		if (listeners == null) {
			listeners = new HashSet<ConferenceEventListener>();
		}
		KandyLog.logDebug("KandyBaseMultiPartyConferenceBaseService", "registerNotificationListener:  ");
		// Adding a listener that is already present has no effect, so each listener receives an
		// event once.
		listeners.add(listener);
	}

	/**
	 * Removes the specified notification listener.<br>
	 *
	 * @param listener
	 *            - the listener to be removed.
	 */
	@Override
	public final void unregisterNotificationListener(ConferenceEventListener listener) {
		if (listeners != null) {
			KandyLog.logDebug("KandyBaseMultiPartyConferenceBaseService", "unregisterNotificationListener:  ");
			// Removing a listener that was never registered leaves the set unchanged.
			listeners.remove(listener);
		}
	}

	/**
	 * Fire an event.
	 *
	 * @param conferenceRoomRemovedEvent
	 *            The event data
	 */
	@Override
	public void onConferenceRoomRemoved(ConferenceRoomRemovedEvent conferenceRoomRemovedEvent) {
		// Every dispatch method below follows this pattern. With no set yet, the event is dropped.
		// Otherwise each listener gets the event in set iteration order, on the calling thread.
		// Listeners must not register or unregister from inside a callback, because the HashSet
		// iterator fails fast when the set changes during the loop. An exception from one listener
		// stops delivery to the listeners after it.
		if (listeners != null) {
			for (ConferenceEventListener notification : listeners) {
				notification.onConferenceRoomRemoved(conferenceRoomRemovedEvent);
			}
		}
	}

	/**
	 * Fire an event.
	 *
	 * @param conferenceInviteRecieved
	 *            The event data
	 */
	@Override
	public void onInviteRecieved(ConferenceInviteEvent conferenceInviteRecieved) {
		if (listeners != null) {
			for (ConferenceEventListener notification : listeners) {
				notification.onInviteRecieved(conferenceInviteRecieved);
			}
		}
	}

	/**
	 * Fire an event.
	 *
	 * @param participantHold
	 *            The event data
	 */
	@Override
	public void onParticipantHold(ParticipantHoldEvent participantHold) {
		if (listeners != null) {
			for (ConferenceEventListener notification : listeners) {
				notification.onParticipantHold(participantHold);
			}
		}
	}

	/**
	 * Fire an event.
	 *
	 * @param participantJoinedRoom
	 *            The event data
	 */
	@Override
	public void onParticipantJoinedRoom(ParticipantJoinedEvent participantJoinedRoom) {
		if (listeners != null) {
			for (ConferenceEventListener notification : listeners) {
				notification.onParticipantJoinedRoom(participantJoinedRoom);
			}
		}
	}

	/**
	 * Fire an event.
	 *
	 * @param participantLeftRoom
	 *            The event data
	 */
	@Override
	public void onParticipantLeftRoom(ParticipantLeftEvent participantLeftRoom) {
		if (listeners != null) {
			for (ConferenceEventListener notification : listeners) {
				notification.onParticipantLeftRoom(participantLeftRoom);
			}
		}
	}

	/**
	 * Fire an event.
	 *
	 * @param participantMute
	 *            The event data
	 */
	@Override
	public void onParticipantMute(ParticipantMuteEvent participantMute) {
		if (listeners != null) {
			for (ConferenceEventListener notification : listeners) {
				notification.onParticipantMute(participantMute);
			}
		}
	}

	/**
	 * Fire an event.
	 *
	 * @param participantNameChanged
	 *            The event data
	 */
	@Override
	public void onParticipantNameChanged(ParticipantNameChangedEvent participantNameChanged) {
		if (listeners != null) {
			for (ConferenceEventListener notification : listeners) {
				notification.onParticipantNameChanged(participantNameChanged);
			}
		}
	}

	/**
	 * Fire an event.
	 *
	 * @param participantRemoved
	 *            The event data
	 */
	@Override
	public void onParticipantRemoved(ParticipantRemovedEvent participantRemoved) {
		if (listeners != null) {
			for (ConferenceEventListener notification : listeners) {
				notification.onParticipantRemoved(participantRemoved);
			}
		}
	}

	/**
	 * Fire an event.
	 *
	 * @param participantUnHold
	 *            The event data
	 */
	@Override
	public void onParticipantUnHold(ParticipantUnholdEvent participantUnHold) {
		if (listeners != null) {
			for (ConferenceEventListener notification : listeners) {
				notification.onParticipantUnHold(participantUnHold);
			}
		}
	}

	/**
	 * Fire an event.
	 *
	 * @param participantUnMute
	 *            The event data
	 */
	@Override
	public void onParticipantUnMute(ParticipantUnmuteEvent participantUnMute) {
		if (listeners != null) {
			for (ConferenceEventListener notification : listeners) {
				notification.onParticipantUnMute(participantUnMute);
			}
		}
	}

	/**
	 * Fire an event.
	 *
	 * @param participantVideoDisabled
	 *            The event data
	 */
	@Override
	public void onParticipantVideoDisabled(ParticipantVideoDisabledEvent participantVideoDisabled) {
		if (listeners != null) {
			for (ConferenceEventListener notification : listeners) {
				notification.onParticipantVideoDisabled(participantVideoDisabled);
			}
		}
	}

	/**
	 * Fire an event.
	 *
	 * @param participantVideoEnabled
	 *            The event data
	 */
	@Override
	public void onParticipantVideoEnabled(ParticipantVideoEnabledEvent participantVideoEnabled) {
		if (listeners != null) {
			for (ConferenceEventListener notification : listeners) {
				notification.onParticipantVideoEnabled(participantVideoEnabled);
			}
		}
	}
}
