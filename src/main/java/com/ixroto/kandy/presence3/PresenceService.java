/*
 * Holds one lazily created listener that passes each call-list change to the presence manager
 * obtained from KandyCore. The list of users and a DateListCallback go to onUsersPresence.
 */
package com.ixroto.kandy.presence3;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.dates.CallListListener;
import com.ixroto.kandy.api.services.dates.DateListCallback;
import com.ixroto.kandy.core.KandyCore;

import java.util.ArrayList;

public final class PresenceService implements CallListListener {

	private static PresenceService instance;
	
	/**
	 * initialize the component in lazy mode
	 */
	private PresenceService() {
		KandyLog.logDebug("KandyPresenceService", "initialize KandyPresenceService");
	}

	/**
	 * Creates the singleton instance of KandyPresenceService
	 */
	public synchronized static PresenceService getInstance() {
		if(instance  == null){
			instance	= new PresenceService();
		}
		return instance;
	}

	@Override
	public final void onCallListChanged(ArrayList<UserUri> buddies, DateListCallback callback) {
		// The ArrayList object itself is passed, not copied, and null or empty lists are not
		// checked before forwarding.
		KandyCore.getInstance().getComponents().getPresenceManager().onUsersPresence(buddies, callback);
	}	
}
