/*
 * Implements the public call service as one lazily created object that fetches the call manager
 * from KandyCore on each method and forwards to it. The three start methods return the
 * IncomingCall the manager builds. startCall passes null as the first argument of
 * createCallWithOptions, startCallTo supplies an explicit caller to createCall, and
 * startCallWithPrivacy hands a token and privacy mode to createCallByUri. Readiness and video
 * settings are read directly from the manager each time they are requested.
 */
package com.ixroto.kandy.impl.services.calls;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.CallEventListener;
import com.ixroto.kandy.api.services.calls.CallListener;
import com.ixroto.kandy.api.services.calls.IncomingCall;
import com.ixroto.kandy.api.services.calls.PrivacyMode;
import com.ixroto.kandy.api.services.calls.StartCallMode;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.calls.VideoSettings;
import com.ixroto.kandy.core.KandyCore;

/**
 * Implementation for Call Service Component
 *
 */
public final class CallService implements com.ixroto.kandy.api.services.calls.CallService {

	/**
	 * Assigned only inside getInstance; it stays null until the first request and is never cleared
	 * afterwards.
	 */
	private static CallService instance;
	

	/**
	 * initialize the component in lazy mode
	 */
	private CallService() {
		// Runs only when getInstance finds instance null, so this debug line is logged once per
		// loaded class.
		KandyLog.logDebug("KandyCallService", "initialize KandyCallService");
	}
	
	/**
	 * Creates the singleton instance of CallService
	 */
	public synchronized static CallService getInstance() {

		// The synchronized modifier on getInstance makes this null check and the assignment after
		// it happen under one class lock.
		if(instance  == null){
			instance = new CallService();
		}
		return instance;
	}

	@Override
	public final IncomingCall startCall(UserUri to, StartCallMode option) {
		// null fills the first parameter of createCallWithOptions, the position where startCallTo
		// passes a caller URI to createCall.
		return KandyCore.getInstance().getComponents().getCallManager().createCallWithOptions(null, to, option);
	}

	@Override
	public final IncomingCall startCallTo(UserUri from, UserUri to) {
		return KandyCore.getInstance().getComponents().getCallManager().createCall(from, to);
	}

	@Override
	public final IncomingCall startCallWithPrivacy(UserUri to, String callToken, PrivacyMode option) {
		return KandyCore.getInstance().getComponents().getCallManager().createCallByUri(to, callToken, option);
	}

	@Override
	public final void addCallEventListener(CallEventListener listener) {
		KandyCore.getInstance().getComponents().getCallManager().addListener(listener);
	}

	@Override
	public final void sendMessage(UserUri from, String to, String message, CallListener listener) {
		// to is a plain String here, unlike the UserUri of the start methods, and forwardCall
		// receives it together with the message text and listener.
		KandyCore.getInstance().getComponents().getCallManager().forwardCall(from, to, message, listener);
	}

	@Override
	public final boolean isReady() {
		// The value is not cached, so every call asks the manager's isActive afresh.
		return KandyCore.getInstance().getComponents().getCallManager().isActive();
	}

	@Override
	public final VideoSettings getVideoSettings() {
		return KandyCore.getInstance().getComponents().getCallManager().getCallConfig();
	}

	@Override
	public final void removeCallEventListener(CallEventListener listener) {
		KandyCore.getInstance().getComponents().getCallManager().removeListener(listener);
	}
}
