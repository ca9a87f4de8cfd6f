/*
 * Relays presence service results to the Kandy listeners. Retrieve, start-watch and stop-watch
 * outcomes go to the matching VoidCallback field when that field is set: a failure passes the
 * error code and message to handleEvent, and a success calls onResult. A presence state change
 * goes to the inherited onPresence together with a date provider. One shared instance is reached
 * through getInstance.
 */
package com.ixroto.kandy.presence2;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.services.dates.DateListCallback;
import com.ixroto.kandy.api.services.dates.DateProvider;
import com.ixroto.kandy.presence.PresenceNotifier;
import com.ixroto.mobile.api.services.presence.PresenceApplicationListener;
import com.ixroto.mobile.api.services.presence.PresenceInterface;
import com.ixroto.mobile.api.utilities.MobileError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Presence core that forwards Ixroto presence callbacks to the Kandy listeners.
 *
 */
public final class PresenceCore extends PresenceNotifier implements
		PresenceApplicationListener {

	/**
	 * Created lazily by getInstance, and the synchronized method keeps concurrent first calls from
	 * creating two instances.
	 */
	private static PresenceCore instance;

	/**
	 * Receives retrieve outcomes. Each callback below checks its listener for null, so an event is
	 * dropped when no listener is set.
	 */
	private VoidCallback retrieveListener;
	private VoidCallback startWatchListener;
	private VoidCallback stopWatchListener;

	/**
	 * Returns the singleton instance of the class
	 * 
	 * @return PresenceCore instance
	 */
	public synchronized static PresenceCore getInstance() {
		if (instance == null) {
			instance = new PresenceCore();
		}
		return instance;
	}

	@Override
	public void onUsersPresence(ArrayList<UserUri> users, DateListCallback callback) {
		// Throws on every call, so users and callback are never read.
		throw new UnsupportedOperationException();
	}

	@Override
	public void retrieveFailed(MobileError error) {
		if (retrieveListener != null) {
			retrieveListener.handleEvent(error.getErrorCode(),
					error.getErrorMessage());
		}
	}

	@Override
	public void retrieveSucceeded() {
		if (retrieveListener != null) {
			retrieveListener.onResult();
		}
	}

	@Override
	public void startWatchFailed(MobileError error, List<String> users) {
		// The users list of a failure is ignored; only the error code and message are forwarded.
		if (startWatchListener != null) {
			startWatchListener.handleEvent(error.getErrorCode(),
					error.getErrorMessage());
		}
	}

	@Override
	public void startWatchSucceeded(List<String> users) {
		if (startWatchListener != null) {
			startWatchListener.onResult();
		}
	}

	@Override
	public void stopWatchFailed(MobileError error, List<String> users) {
		if (stopWatchListener != null) {
			stopWatchListener.handleEvent(error.getErrorCode(),
					error.getErrorMessage());
		}
	}

	@Override
	public void stopWatchSucceeded(List<String> users) {
		if (stopWatchListener != null) {
			stopWatchListener.onResult();
		}
	}

	@Override
	public void onPresenceStateChanged(PresenceInterface presence) {
		
		// The changed presence object itself is not passed on; the provider handed to onPresence
		// returns null from getDate.
		super.onPresence( new DateProvider() {
			
			@Override
			public Date getDate() {
				return null;
			}
		});
	}

}
