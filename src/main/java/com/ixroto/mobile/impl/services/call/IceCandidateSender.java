package com.ixroto.mobile.impl.services.call;

import android.os.Handler;

import com.ixroto.mobile.MessageReceiver;
import com.ixroto.mobile.NotificationData;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.impl.services.call.adapters.RequestAdapterFactory;
import com.ixroto.mobile.impl.utilities.Config;

import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONObject;

/**
 * Manages updating ICE candidates to the server. Queued candidates are sent
 * in batches with the "updateIceCandidate" request of the current request adapter.
 */
final class IceCandidateSender {

	/**
	 * Call session id used to locate the end point to which candidates are
	 * sent. Candidates are only sent once it is set.
	 */
	private String callSessionId;

	/**
	 * Candidates waiting to be sent to the server. Candidates of a failed
	 * request are pushed back here.
	 */
	Stack<JSONObject> pendingCandidates = new Stack<JSONObject>();
	
	/**
	 * The handler used to post delayed flushes of the pending candidates.
	 */
	private Handler handler = new Handler();
	
	/**
	 * The receiver that will get notifications of a change in network 
	 * status
	 */
	private RegistrationReceiver registrationReceiver;
	
	/**
	 * Log tag.
	 */
	private static final String WORKER_THREAD_NAME = "ICESender";
	
	/**
	 * The handler field is created with the instance, so this must run on a thread with a Looper,
	 * and flushes then run on that thread. The receiver subscribes at once, and only stop()
	 * unsubscribes it.
	 */
	protected IceCandidateSender(String callSessionId) {
		
		this.callSessionId = callSessionId;
		
		/*
		 * Listen for network connectivity changes so that pending
		 * candidates are sent again.
		 */
		if (registrationReceiver == null) {
			registrationReceiver = new RegistrationReceiver("registration");
			registrationReceiver.subscribe();
		}
	}

	/**
	 * Sets a flush to happen 100ms in the future. A flush scheduled before
	 * is replaced by this one.
	 */
	protected final void scheduleFlush() {
		// first remove any scheduled flushing just not to flood the
		// message queue
		handler.removeCallbacks(flushRunnable);
		// then re-schedule it 100ms into the future
		handler.postDelayed(flushRunnable, 100);
	}
	
	/**
	 * Does not schedule a flush. Candidates queued while the id was null wait for the next
	 * queueCandidate or connectivity event.
	 */
	protected final void setCallSessionId (String callSessionId) {
		this.callSessionId = callSessionId;
	}
	
	protected final void queueCandidate (JSONObject candidateInfo) {
		pendingCandidates.push(candidateInfo);
		scheduleFlush();
	}

	/**
	 * Only unsubscribes. A flush already posted to the handler still runs. A second call does
	 * nothing more because the field is cleared.
	 */
	protected final void stop() {
		if (registrationReceiver != null) {
			registrationReceiver.unsubscribe();
		}
		registrationReceiver = null;
	}
	
	/**
	 * Sends all pending candidates to the server once a call session id
	 * is known.
	 */
	private final Runnable flushRunnable = new Runnable() {
		
		@Override
		public final void run(){
			// With no session id the candidates stay on the stack rather than being dropped.
			if (callSessionId != null) {
				
				ArrayList<JSONObject> updateList = new ArrayList<JSONObject>();
				
				// Popping reverses the queue order. Pushing A, B, C gives a list of C, B, A.
				while (!pendingCandidates.empty()) {
					updateList.add(pendingCandidates.pop());
				}
				
				if (!updateList.isEmpty()) {
					/*
					 * If the stack is not empty, implies something is in the pending
					 * queue, so prepare for update
					 */

					LogManager.log(Constants.LogLevel.INFO, "ICESender", "Sending update ice candidate request to server");

					String responseEventType;
					
					/*
					 * First get the proper response name 
					 */
					if ((Config.loginType == Constants.LoginType.REGULAR_ANONYMOUS) || (Config.loginType == Constants.LoginType.TOKEN_BASED_ANONYMOUS)) {
						responseEventType = "callMeResponse";
					} else {
						responseEventType = "callControlResponse";
					}

					/*
					 * Then send the candidates to the server.
					 */
					final IceCandidateUpdateResponseHandler responseHandler 
						= new IceCandidateUpdateResponseHandler (IceCandidateSender.this,
								responseEventType, "UpdateIceCandidateResponse", updateList);
					
					// The same list goes to the response handler, which pushes it back onto
					// pendingCandidates if the request fails.
					RequestAdapterFactory.createRequestAdapter().sendICECandidateUpdateRequest(callSessionId, updateList, responseHandler);
				}
			}
		}
	};
	
	/**
	 * Receives registration notifications from the Notification Engine and
	 * schedules a flush when the internet connection changes.
	 */
	private final class RegistrationReceiver extends MessageReceiver {

        public RegistrationReceiver(String topicName) {
			super(topicName);			
		}
	
		@Override
		public final void handleNotification(NotificationData notificationData) {
			String eventType = notificationData.getDataString("eventType");
			LogManager.log(Constants.LogLevel.INFO, WORKER_THREAD_NAME, "Notification Event Type is " + eventType);
			// Only connectivity changes trigger a flush. Other registration events are logged and
			// ignored.
			if ("internetConnectionEvent".equals(eventType)) {
				/*
				 * Network connectivity changed. This time, check to see if something new can
				 * be written out onto the wire.
				 */
				scheduleFlush();
			}
			
		}
	
	}
}
