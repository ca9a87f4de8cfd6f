package com.ixroto.kandy.presence3;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.dates.CallListListener;
import com.ixroto.kandy.api.services.dates.DateListCallback;
import com.ixroto.kandy.core.KandyCore;

import java.util.ArrayList;

/**
 * Call-list changes go to KandyCore's presence manager, looked up on every call. The buddy list is
 * passed as given, with no null or empty check.
 */
public final class PresenceService2 implements CallListListener {

	private static PresenceService2 instance;
	
	/**
	 * initialize the component in lazy mode
	 */
	private PresenceService2() {
		KandyLog.logDebug("KandyPresenceService", "initialize KandyPresenceService");
	}

	/**
	 * Creates the singleton instance of KandyPresenceService
	 */
	public synchronized static PresenceService2 getInstance() {
		if(instance  == null){
			instance	= new PresenceService2();
		}
		return instance;
	}

	@Override
	public final void onCallListChanged(ArrayList<UserUri> buddies, DateListCallback callback) {
		KandyCore.getInstance().getComponents().getPresenceManager().onUsersPresence(buddies, callback);
	}	
}
