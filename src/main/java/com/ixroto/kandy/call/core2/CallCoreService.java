/*
 * Connects the mobile call SDK to the app-level call API through one lazily created instance that
 * registers itself as the SDK's call-application listener and as a session listener. SDK calls are
 * wrapped in a SpidrCall, held by a ReportingCall, and stored in the base service's call registry,
 * where every callback looks them up again. Push-delivered calls go through updateCallState and
 * handleCall. From there they either become a passive call at once or reach
 * receivePushNotification, which injects the push payload into the SDK; the SDK then calls
 * incomingCall. Two copy-on-write lists carry state between these paths: pushes that arrive while
 * disconnected wait for onConnectionStateChanged to report CONNECTED, and missed-call or
 * answered-elsewhere events are kept so that a later matching invitation or state change is ended
 * as a ghost call. Most remaining SDK callbacks find the wrapped call, copy the SDK state onto it,
 * delegate to it and record an analytics report.
 */
package com.ixroto.kandy.call.core2;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.Call;
import com.ixroto.kandy.api.services.calls.CallListener;
import com.ixroto.kandy.api.services.calls.CallState;
import com.ixroto.kandy.api.services.calls.CallTerminationReason;
import com.ixroto.kandy.api.services.calls.GsmCallStateListener;
import com.ixroto.kandy.api.services.calls.IncomingCall;
import com.ixroto.kandy.api.services.calls.PrivacyMode;
import com.ixroto.kandy.api.services.calls.StartCallMode;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.calls.VideoSettings;
import com.ixroto.kandy.api.services.events.CallAnsweredOnOtherDevice;
import com.ixroto.kandy.api.services.events.CallEvent;
import com.ixroto.kandy.api.services.events.IncomingCallMessage;
import com.ixroto.kandy.api.services.events.KandyUser;
import com.ixroto.kandy.api.services.events.MediaState;
import com.ixroto.kandy.api.services.events.MissedCall;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.services.chats.OutgoingMessage;
import com.ixroto.kandy.api.session.ConnectionListener;
import com.ixroto.kandy.api.session.ConnectionState;
import com.ixroto.kandy.api.session.RegistrationState;
import com.ixroto.kandy.api.session.SessionListener;
import com.ixroto.kandy.communication.HttpQueryBuilder;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.events.model.EventType;
import com.ixroto.kandy.events.model.PushType;
import com.ixroto.kandy.call.core.BaseCallService;
import com.ixroto.kandy.call.core.base.ExtendedReportingCall;
import com.ixroto.kandy.call.core.base.ReportingCall;
import com.ixroto.kandy.call.core.forward.CallForwardResponseHandler;
import com.ixroto.kandy.call.core.spi.CallType;
import com.ixroto.kandy.settings2.AccessSettings;
import com.ixroto.kandy.settings2.SpidrConfigurationData;
import com.ixroto.kandy.settings.KandyGlobalSettings;
import com.ixroto.kandy.chat.service.EventsCoreService;
import com.ixroto.kandy.chat.service.SpidrPassiveCall;
import com.ixroto.kandy.registration.RouteCallCoreService;
import com.ixroto.kandy.spidr.registration.SpidrRegistrationCore;
import com.ixroto.kandy.util.TimeFormatter;
import com.ixroto.kandy.analytics.AnalyticsReport;
import com.ixroto.kandy.analytics.ClientAction;
import com.ixroto.kandy.analytics.ReportCoreService;
import com.ixroto.kandy.analytics.ReportType;
import com.ixroto.mobile.ServiceProvider;
import com.ixroto.mobile.api.services.call.CallApplicationListener;
import com.ixroto.mobile.api.services.call.CallInterface;
import com.ixroto.mobile.api.services.call.CallServiceInterface;
import com.ixroto.mobile.api.services.call.IncomingCallInterface;
import com.ixroto.mobile.api.services.call.OutgoingCallCreateInterface;
import com.ixroto.mobile.api.services.call.OutgoingCallInterface;
import com.ixroto.mobile.api.services.push.PushServiceInterface;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.api.utilities.exception.MobileException;
import com.ixroto.mobile.impl.services.call.MediaAttributes;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton bridge: the private constructor runs only through getInstance, and it registers the
 * new object with both the SDK call service and the session manager, so both streams of events
 * reach this one object.
 */
public final class CallCoreService extends BaseCallService implements SessionListener,
		CallApplicationListener{

	/**
	 * Push-delivered incoming calls that arrived while the connection was not CONNECTED.
	 * receivePushNotification adds to it, skipping null and equal entries.
	 * onConnectionStateChanged replays and clears it on CONNECTED, and removePendingCallIfNeeded
	 * drops entries matched by a missed or answered-elsewhere event. The copy-on-write list lets a
	 * loop go on over its snapshot while callbacks on other threads add or remove entries.
	 */
	private CopyOnWriteArrayList<IncomingCallMessage> pendingIncomingCalls;
	/**
	 * Missed-call and answered-elsewhere events that carry session data. An invitation, push or
	 * SDK state change whose id is contained in one entry's session data counts as a ghost, and
	 * that entry is consumed. The list is emptied when the connection leaves CONNECTED and on
	 * every disposeCall.
	 */
	private CopyOnWriteArrayList<CallEvent> pendingMissedCalls;
	/**
	 * Stays null until the runnable posted by the constructor runs on the main looper;
	 * onPassiveIncomingCall checks for null before it uses this field.
	 */
	private GsmCallStateListener gsmListener = null;
	private static CallCoreService instance;
	/**
	 * Read once during field initialisation, before the constructor body runs. createCallByUri
	 * switches it to the backup configuration for PSTN calls, and handleCallTermination applies
	 * the primary configuration again once such a call ends.
	 */
	private AccessSettings settingsProvider = KandyCore.getInstance().getComponents().getAccessManager().getAccessSettings();

	/**
	 * Maps a remote user to a message whose text is used as a session id for that user's next
	 * call. In this class incomingCall reads the entry and removes it once it is used, while
	 * receivePushNotification, updateCallState and onCallAnsweredByOtherDevice only read it.
	 */
	public Map<UserUri, OutgoingMessage> pendingEventMap = new HashMap<UserUri,OutgoingMessage>();
	/**
	 * Stays null when the constructor cannot get the SDK call service; createOutgoingCall and
	 * forwardCall call through it directly.
	 */
	private CallServiceInterface callService;

	/**
	 * Order of setup: SDK listener registration, then the GSM listener posted to the main thread,
	 * then the two pending lists, then the session listener. The lists therefore exist before
	 * onConnectionStateChanged can run over them.
	 */
	private CallCoreService() {

		KandyLog.logDebug("SpidrCallCoreService", "initialize SpidrCallCoreService");

		KandyLog.logDebug("SpidrCallCoreService", "init: ");

		// A MobileException is only logged, so construction finishes and getInstance still returns
		// an instance even without an SDK call service.
		try {
			callService = ServiceProvider.getInstance(Kandy.getContext()).getCallService();
			callService.setCallApplication(this);
		} catch (MobileException e) {
			KandyLog.logError("SpidrCallCoreService", "SPiDRCallService:  " + e.getLocalizedMessage(),
					e);
		}

		// The GSM state listener is built on the main looper, not on the calling thread. When the
		// constructor itself runs on the main thread, the field is set only after the current
		// message finishes, so after getInstance has returned.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				KandyLog.logDebug("SpidrCallCoreService", "run:  create GSMCallPhoneStateListener object");
				gsmListener = new GsmCallStateListener(Kandy.getContext(),
						CallCoreService.this);
			}
		});

		pendingIncomingCalls = new CopyOnWriteArrayList<IncomingCallMessage>();
		pendingMissedCalls = new CopyOnWriteArrayList<CallEvent>();
		KandyCore.getInstance();
		// Session events from here drive onConnectionStateChanged, which replays queued push calls
		// or clears pending missed calls.
		KandyCore.getSessionManager().addListener(this);
	}

	/**
	 * SDK state pipeline: find the wrapper through the SDK call's id and drop the fixed
	 * placeholder caller and unknown calls. Then drop the early states of passive calls and end
	 * ghost calls. Otherwise copy the converted state onto the call, handle IN_CALL and ENDED
	 * specially, and finally tell the base listeners through onCallStateChanged.
	 */
	@Override
	public void callStatusChanged(CallInterface callInterface, com.ixroto.mobile.impl.services.call.CallState callState) {

		KandyLog.logDebug("SpidrCallCoreService", "callStatusChanged: "
				+ callState.getType() + " for call: "
				+ callInterface.getCallId());

		// The lookup key is the SDK call's id, which incomingCall sets to the wrapper's unique id,
		// so calls made before that assignment are not found here.
		final ReportingCall call = (ReportingCall) getCallByCallId(callInterface.getId());
		final SpidrCall activeCall = call != null ? (SpidrCall) call.getCall() : null;

		// Events for the fixed placeholder caller address are dropped before any state is touched;
		// incomingCall ignores the same address. The check runs after the lookup but before the
		// null check, so a placeholder call never logs the null-call warning.
		if ("webrtcinit@webrtcinit.webrtcinit<mailto:webrtcinit@webrtcinit.webrtcinit>".equals(callInterface.getCallerAddress())) {
			KandyLog.logDebug("SpidrCallCoreService",
					"callStatusChanged: ignore, it is dummy call");
			return;
		}

		if (activeCall == null) {
			KandyLog.logWarn("SpidrCallCoreService",
					"callStatusChanged: call: NULL call object ");
			return;
		}

		// Passive calls follow the passive flow. onPassiveIncomingCall already
		// reported RINGING for them, so the SDK's own INITIAL and RINGING are dropped here rather
		// than reported a second time.
		if (call.isPassive() && (com.ixroto.mobile.impl.services.call.CallState.Type.INITIAL.equals(callState.getType())
				|| com.ixroto.mobile.impl.services.call.CallState.Type.RINGING.equals(callState.getType()))) {
			KandyLog.logWarn("SpidrCallCoreService",
					"callStatusChanged:  ignore this status change we are in the PASSIVE_PUSH this call will be unswered");
			return;
		}

		KandyLog.logDebug("SpidrCallCoreService", "callStatusChanged: printing Pending missed calls");

		// Only logs the pending missed calls; the copy-on-write iterator works on a snapshot, so
		// no lock is needed even though other callbacks may change the list.
		Iterator<CallEvent> iterator = pendingMissedCalls.iterator();
		while(iterator.hasNext()){
			CallEvent kandyCallEvent = iterator.next();
			KandyLog.logDebug("SpidrCallCoreService", "callStatusChanged: kandyCallEvent" +kandyCallEvent);
		}
		CallState apiCallState = SpidrCallStateWrapper.toApiCallState(callState.getType());

		KandyLog.logDebug("SpidrCallCoreService","callStatusChanged: Call id: " + call.getCallId());

		// Ghost case: a missed-call event whose session data contains this call's unique id has
		// already arrived, so the SDK's state is discarded. The call is given reason 9952 "Ghost
		// call error", cleaned up and reported as TERMINATED. The matching pending entry is
		// consumed, so it cannot end a second call.
		if (removePendingMissedCallIfNeeded(call.getCallId())) {
			KandyLog.logWarn("SpidrCallCoreService",
					"callStatusChanged: ignored, ghost call, we received missed call on this call so we stop processing it");

			activeCall.setMediaState(new CallTerminationReason(9952, "Ghost call error"));
			activeCall.setState(CallState.TERMINATED);
			handleCallTermination(activeCall);
			super.onCallStateChanged(CallState.TERMINATED,call);
			return;
		}
		activeCall.setState(apiCallState);
		// IN_CALL sets the start time only the first time it is seen. A later IN_CALL, for example
		// after unhold, keeps the original start, and handleCallTermination measures the duration
		// from it.
		if (com.ixroto.mobile.impl.services.call.CallState.Type.IN_CALL.equals(callState.getType())) {
			// Example: IN_CALL first seen at 1,000 ms and ENDED at 61,000 ms gives
			// handleCallTermination a duration of 60,000 ms; a second IN_CALL at 30,000 ms would
			// not move the start.
			if (activeCall.getStartTime() == null) {
				activeCall.setStartTime(new Date(System.currentTimeMillis()));
			}
			call.reportCallState(ClientAction.CALL_STATE_CHANGED);
		} else if (com.ixroto.mobile.impl.services.call.CallState.Type.ENDED.equals(callState.getType())) {
			// The termination reason is built from the SDK's own status code and reason text,
			// unlike the fixed codes used for ghost, answered-elsewhere and error endings.
			CallTerminationReason terminationReason = new CallTerminationReason(
					callState.getStatusCode(), callState.getReason());
			activeCall.setMediaState(terminationReason);
			KandyLog.logDebug("SpidrCallCoreService",
					"callStatusChanged:  terminationReason: " + terminationReason);

			// Cleanup (GSM listener stop, PSTN configuration restore, end time and activity
			// record, disposal) runs before the missed-call check and before the base listeners
			// hear of the ENDED state.
			handleCallTermination(activeCall);

			// When termination pushes are disabled no server-side missed-call push is relied on,
			// so a missed-call event is built locally for an ended call whose isHeld() returns
			// true.
			if (!KandyGlobalSettings.getInstance().isCallTerminationPushEnabled()) {
				KandyLog.logDebug("SpidrCallCoreService", "callStatusChanged: Call Termination Push Disabled - will check if the call is missed call");
				if (activeCall.isHeld()) {
					final Call activeSpectreCall = call.getCall();
					KandyLog.logDebug("SpidrCallCoreService", "createMissedCallEvent from: " + activeSpectreCall.getRemoteUri());
					MissedCall kandyMissedCallMessage = new MissedCall();
					kandyMissedCallMessage.setSource(activeSpectreCall.getLocalAddress());
					// The video flag is true when local video was on or the call was outgoing. The
					// event is marked outgoing for any call whose getStats() is not CallType.IN.
					kandyMissedCallMessage.setVideo(activeSpectreCall.isLocalVideoOn() || activeSpectreCall.isOutgoing());
					if (activeSpectreCall.getStats() != CallType.IN) kandyMissedCallMessage.markOutgoing();
					kandyMissedCallMessage.setTimestamp(System.currentTimeMillis());
					AnalyticsReport analyticsReport = null;
					try {
						// The analytics payload carries the wrapper's unique id and the receive
						// method of the freshly built event. If building the JSON throws, the
						// report reference stays null when it is handed to addReport.
						JSONObject clientInfo = new JSONObject().put("uniqueId", call.getUniqueId());
						clientInfo.put("pushMethod", kandyMissedCallMessage.getReceiveMethod().toString());
						analyticsReport = new AnalyticsReport(ReportType.PUSH, ClientAction.MISSED_CALL_PUSH, clientInfo);
					} catch (JSONException e) {
						KandyLog.logError("SpidrCallCoreService", "Missed call push event could not be reported, "+e.getLocalizedMessage());
					}
					KandyCore.getInstance();
					ReportCoreService.getInstance().addReport(analyticsReport);
					// The locally built event takes the same route as a pushed one. onMissedCall
					// adds it to the pending missed list if it has session data, drops a matching
					// queued push and notifies the base listeners.
					onMissedCall(kandyMissedCallMessage);
				}

			}
			// The wrapper's end-of-call handling runs last in the ENDED branch, after disposal and
			// any missed-call event.
			call.onCallEnded();
		} else {
			call.reportCallState(ClientAction.CALL_STATE_CHANGED);
		}
		// Non-ghost calls that passed the filters reach the base listeners with the converted SDK
		// state, ENDED included.
		super.onCallStateChanged(apiCallState,call);
	}

	@Override
	public void incomingCall(IncomingCallInterface incomingCallInterface) {
		KandyLog.logDebug("SpidrCallCoreService",
				"incomingCall: incomingCallInterface: CallerAddress: " + incomingCallInterface
				.getCallerAddress() + " CallId: "
				+ incomingCallInterface.getCallId());

		String callerAddress = incomingCallInterface.getCallerAddress();
		// The fixed placeholder caller is rejected through ignoreCall on the SDK side, and nothing
		// is registered for it.
		if ("webrtcinit@webrtcinit.webrtcinit<mailto:webrtcinit@webrtcinit.webrtcinit>".equals(callerAddress)) {
			incomingCallInterface.ignoreCall();
			KandyLog.logDebug("SpidrCallCoreService", "incomingCall: ignore, it is dummy call");
			return;
		}

		UserUri callerUri = null;
		// If normalisation or parsing fails, the error is only logged and callerUri stays null;
		// the SpidrCall is still built with a null remote URI.
		try {
			callerAddress = UserUri.normalizeUri(callerAddress);
			callerUri = new UserUri(callerAddress);
		} catch (KandyGeneralException e) {
			KandyLog.logError("SpidrCallCoreService", "incomingCall:  " + e.getLocalizedMessage(), e);
		}

		final SpidrCall incomingCall = new SpidrCall(callerUri, incomingCallInterface);
		incomingCall.setCallerName(incomingCallInterface.getCallerName());

		KandyLog.logDebug("SpidrCallCoreService", "incomingCall: Call id: " + incomingCall.getRemoteUri());

		// Ghost check by SDK call id: disposeCall removes any registry entry found for the call
		// and empties the whole pending missed list, not only the matching entry.
		if (removePendingMissedCallIfNeeded(incomingCallInterface.getCallId())) {
			KandyLog.logWarn("SpidrCallCoreService",
					"incomingCall: removePendingMissedCallIfNeeded: ignore, it is ghost call, we received missed call on this call so we stop processing it");
			disposeCall(incomingCall);
			return;
		}

		// A null result means no push or passive call created a wrapper for this session first, so
		// the invitation is handled as a plain incoming call.
		Call call = getCallBySessionId(incomingCallInterface.getCallId());
		if (call == null) {
			ReportingCall reportingCall = new ReportingCall(incomingCall);
			addCall(reportingCall);

			// Session id reuse: a non-empty message text stored for the caller becomes the
			// wrapper's unique id, and the entry is removed so it is used once. Without one, the
			// wrapper keeps its own generated id.
			OutgoingMessage loginMessage = pendingEventMap.containsKey(reportingCall.getRemoteUri())?pendingEventMap.get(reportingCall.getRemoteUri()) : (OutgoingMessage)null;
			String previousSessionId=  loginMessage != null ? loginMessage.getText() : null;

			if(!TextUtils.isEmpty(previousSessionId)) {
				KandyLog.logDebug("SpidrCallCoreService","setCallSessionId:  Yes: "+previousSessionId);
				reportingCall.setUniqueId(previousSessionId);
				KandyLog.logDebug("SpidrCallCoreService","setCallSessionId: Deleting sessionId from mPendingEventMap , key: "+ reportingCall.getRemoteUri() + ", value:"+ reportingCall
						.getUniqueId());
				pendingEventMap.remove(reportingCall.getRemoteUri());
				KandyLog.logDebug("SpidrCallCoreService","setCallSessionId: sessionId deleted from mPendingEventMap , size of map : "+pendingEventMap.size());
			}
			else {
				KandyLog.logDebug("SpidrCallCoreService","setCallSessionId: No: SessionId not found in mPendingEventMap,previous sessionId will use. sessionId:"+reportingCall.getUniqueId());
			}
			// The SDK call's id is set to the wrapper's unique id, the value that
			// callStatusChanged and the media callbacks pass to getCallByCallId; the display name
			// mirrors it.
			incomingCallInterface.setId(reportingCall.getUniqueId());
			reportingCall.getCall().setDisplayName(reportingCall.getUniqueId());
			gsmListener.startListening(reportingCall);
			KandyLog.logDebug("SpidrCallCoreService",
					"incomingCall: handle call like a regular SPiDR call since we probably did not recieved Push for it");
			// Base listeners learn of the call only after it is registered and GSM monitoring has
			// started.
			super.onIncomingCall(reportingCall);
		}
		else {
			// Existing-wrapper branch: the SDK call id is aligned with the wrapper's id here too,
			// before the passive check.
			final ReportingCall reportingCall = (ReportingCall) call;
			incomingCallInterface.setId(reportingCall.getUniqueId());
			reportingCall.getCall().setDisplayName(reportingCall.getUniqueId());
			if(reportingCall.isPassive()){
				// A passive call in ANSWERING gets the real SDK-backed call in place of its
				// placeholder, then video is enabled or not according to isEstablished(). On
				// failure the failed call is cleaned up through handleCallTermination.
				if (CallState.ANSWERING.equals(reportingCall.getState())) {
					reportingCall.setCall(incomingCall);
					KandyLog.logDebug("SpidrCallCoreService",
							"incomingCall: PASSIVE Call CallId: " + incomingCallInterface.getCallId());
					reportingCall.enableVideo(reportingCall.getCall().isEstablished(), new CallListener() {
						@Override
						public void onCallUpdated(Call call) {
							KandyLog.logDebug("SpidrCallCoreService","onRequestSucceeded: call: "+call);
						}

						@Override
						public void onCallFailed(Call call, int responseCode, String reason) {
							KandyLog.logError("SpidrCallCoreService", "onRequestFailed: call: "+call+" responseCode: "+responseCode + " error: "+reason);
							if(call != null) {
								CallCoreService.this.handleCallTermination((SpidrCall) call);
							}
						}
					});
				}
			}
			else{
				KandyLog.logWarn("SpidrCallCoreService",
						"incomingCall: ignore call: " + incomingCallInterface.getCallId());
			}
		}
	}

	/**
	 * Sends all SDK key/value pairs as one CALL report, nested under "detailedInfo", with the
	 * map's "callId" entry as uniqueId. A JSON failure only skips the report, and each pair is
	 * still logged afterwards.
	 */
	private static void reportDetailedInfo(Map<String, String> parameters) {
		JSONObject detailedInfo = new JSONObject(parameters);
		try {
			final String sessionId = parameters.get("callId");
			JSONObject clientInfo = new JSONObject().put("detailedInfo", detailedInfo);
			clientInfo.put("uniqueId", sessionId);
			AnalyticsReport analyticsReport = new AnalyticsReport(ReportType.CALL, ClientAction.SDK_DETAILED_INFO, clientInfo);
			KandyCore.getInstance();
			ReportCoreService.getInstance().addReport(analyticsReport);
		} catch (JSONException e) {
			KandyLog.logError("SpidrCallCoreService", "detailedInfo:Error relieved when putting object, reasons: "+ e.toString());
		}

		for (String key : parameters.keySet()) {
			KandyLog.logDebug("SPiDRSDK_SpidrCallCoreService", "detailedInfo: key: " + key + " value: " + parameters.get(key));
		}
	}

	/**
	 * Push injection. While not CONNECTED the message is queued for onConnectionStateChanged, null
	 * and equal messages are skipped, and the method returns without touching the SDK. Once
	 * connected, a message with a descriptor is reported and its payload handed to the SDK push
	 * service, which then raises incomingCall.
	 */
	public void receivePushNotification(final boolean validCallDescriptor, final IncomingCallMessage incomingCall) throws MobileException{
		if (!Kandy.getConnectionService().getConnectionState().equals(ConnectionState.CONNECTED)) {
			/*
			 * We save the call temporally and we hope to get login callback response to continue
			 * to handle call
			 */
			KandyLog.logDebug("SpidrCallCoreService","addPendingCall: initialized "+incomingCall);
			if(incomingCall!=null && !pendingIncomingCalls.contains(incomingCall)) {
				pendingIncomingCalls.add(incomingCall);
				KandyLog.logDebug("SpidrCallCoreService","addPendingCall:  from:"+incomingCall.getSource()+", session ID: "+incomingCall.getSessionData()+"new pending calls number: "+pendingIncomingCalls.size());
			}

			KandyLog.logDebug("SpidrCallCoreService","receivePushNotification:  application not connected add to waiting calls, new waiting calls number: "+pendingIncomingCalls.size());
			return;
		}

		KandyLog.logDebug("SpidrCallCoreService","receivePushNotification: useSDP: "+validCallDescriptor+" SDP: "+incomingCall.getSdp());
		// Both the flag and a non-null payload are needed; either one missing leads to the
		// log-only branch, and nothing is injected.
		if (validCallDescriptor && incomingCall.getSdp() != null) {
			KandyLog.logDebug("SpidrCallCoreService","receivePushNotification: called receivePushNotification");
			PushServiceInterface pushService = null;

			pushService = ServiceProvider.getInstance(Kandy.getContext()).getPushService();
			// The uniqueId in the INJECT_INCOMING_CALL report comes from the pending session map
			// when there is an entry for the source; otherwise the report has an empty client info
			// object.
			OutgoingMessage loginMessage = pendingEventMap.containsKey(incomingCall.getSource())?pendingEventMap.get(incomingCall.getSource()) : (OutgoingMessage)null;

			String sessionId= loginMessage != null ? loginMessage.getText() : null;
			JSONObject clientInfo;
			try {
				if(sessionId!=null) {
					clientInfo = new JSONObject().put("uniqueId", sessionId);
				}
				else{
					clientInfo=new JSONObject();
				}

				AnalyticsReport analyticsReport = new AnalyticsReport(ReportType.CALL, ClientAction.INJECT_INCOMING_CALL, clientInfo);
				KandyCore.getInstance();
				ReportCoreService.getInstance().addReport(analyticsReport);
			} catch (JSONException e) {
				KandyLog.logError("SpidrCallCoreService", "receivePushNotification: inject call cannot be reported: "+e.getLocalizedMessage());
			}
			// The payload stored in the message's SDP field is parsed as a JSON object, and only
			// its "notificationMessage" string is passed on. If parsing fails, an empty map is
			// still injected.
			Map<String, String> additionalInfo = new HashMap<>();
			try {
				JSONObject jsonNotificationMessage = new JSONObject(incomingCall.getSdp());
				additionalInfo.put("notificationMessage", jsonNotificationMessage.getString("notificationMessage"));
			} catch (JSONException e1) {
				KandyLog.logError("SpidrCallCoreService", "receivePushNotification: notificationMessage could not be retrieved "+e1.getLocalizedMessage());
			}
			pushService.injectPushMessage(additionalInfo);
		} else {
			KandyLog.logDebug("SpidrCallCoreService",
					"receivePushNotification:  pending incoming call has no SDP");
		}
	}

	@Override
	public void updateCallState(final IncomingCallMessage incomingCall, final VoidCallback callback) {
		KandyLog.logDebug("SpidrCallCoreService","handleReceivedIncomingCall: incomingCall: "+incomingCall);

		ReportingCall activeRCall = null;
		// Session data is looked up only when non-empty. The report's uniqueId then comes from an
		// existing call with that session, else from the pending session map, else it is left out.
		if(!TextUtils.isEmpty(incomingCall.getSessionData())) {
			activeRCall = (ReportingCall)getCallBySessionId(incomingCall.getSessionData());
		}

		String sessionId=null;
		if(activeRCall == null) {
			OutgoingMessage loginMessage = pendingEventMap.containsKey(incomingCall.getSource())?pendingEventMap.get(incomingCall.getSource()) : (OutgoingMessage)null;
			if (loginMessage != null) {
				sessionId = loginMessage.getText();
			}
		}
		else
			sessionId = activeRCall.getUniqueId();

		JSONObject clientInfo;
		try {
			if(sessionId!=null) {
				clientInfo = new JSONObject().put("uniqueId", sessionId);
			}
			else{
				clientInfo=new JSONObject();
			}
			clientInfo.put("pushMethod",incomingCall.getReceiveMethod().toString() );
			AnalyticsReport analyticsReport = new AnalyticsReport(ReportType.PUSH, ClientAction.INCOMING_CALL_PUSH, clientInfo);
			KandyCore.getInstance();
			ReportCoreService.getInstance().addReport(analyticsReport);
		} catch (JSONException e) {
			KandyLog.logError("SpidrCallCoreService", "Incoming call push event could not be reported, "+e.getLocalizedMessage());
		}


		ConnectionState connectionState = Kandy.getConnectionService().getConnectionState();
		String userAccessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);

		// Both conditions are required: a CONNECTED state without a user access token takes the
		// login path.
		if (connectionState.equals(ConnectionState.CONNECTED) && !TextUtils.isEmpty(userAccessToken)) {
			KandyLog.logDebug("SpidrCallCoreService","handleReceivedIncomingCall:  Application is connected, handling event from: " + incomingCall.getSource());
			handleCall(incomingCall,callback);
		}
		else {
			KandyLog.logWarn("SpidrCallCoreService","handleReceivedIncomingCall: connection state: "+connectionState);
			// Handled before the login. An active push with a payload is queued by
			// receivePushNotification because the state is not CONNECTED, and a passive push
			// becomes a ringing passive call at once.
			if (!TextUtils.isEmpty(incomingCall.getSdp())) {
				handleCall(incomingCall,callback);

			}
			//app not logged in still want to login to start call.
			KandyUser kandyUser = Kandy.getSessionService().getCurrentUser();
			// With no stored user no login is possible, and the callback receives code 1004 as the
			// failure.
			if (kandyUser != null) {
				KandyLog.logDebug("SpidrCallCoreService","handleReceivedIncomingCall: "+kandyUser.toString());
				try {
					KandyLog.logDebug("SpidrCallCoreService","handleReceivedIncomingCall: proceed with using kandy userId: " + kandyUser.getUserId());
					UserUri userUri = new UserUri(kandyUser.getUserId());

					KandyLog.logDebug("SpidrCallCoreService","handleReceivedIncomingCall: Application disconnected try to connect");

					KandyCore.getInstance().getComponents().getAccessManager().login(userUri, kandyUser.getPassword(), new ConnectionListener() {
						@Override
						public void handleEvent(int responseCode, String err) {
							KandyLog.logError("SpidrCallCoreService","handleReceivedIncomingCall: handleReceivedIncomingCall.new KandyLoginResponseListener() {...}:onRequestFailed: responseCode: "+ responseCode + " err: "+err);
							if (callback != null) {
								callback.handleEvent(1004, "Application is not connected, push event cannot be handled");
							}
						}

						@Override
						public void onConnectionResult() {
							KandyLog.logDebug("SpidrCallCoreService","handleReceivedIncomingCall: handleReceivedIncomingCall.new KandyLoginResponseListener() {...}:onLoginSucceeded, forward push event");
							// The login may complete after the call was already handled or marked
							// missed, so the duplicate and ghost check is repeated before anything
							// is resumed.
							if (shouldIgnoreCall(incomingCall)) {
								KandyLog.logWarn("SpidrCallCoreService", "handleReceivedIncomingCall:  ignore duplicate event, we're already handling call from: " + incomingCall.getSource());
								return;
							}

							if (!TextUtils.isEmpty(incomingCall.getSdp())) {
								try {
									// onConnectionStateChanged replays and then clears the queue,
									// so a message it already replayed is no longer in the list
									// and is not injected twice here.
									if (pendingIncomingCalls.contains(incomingCall)) {
										receivePushNotification(true, incomingCall);
									} else
										KandyLog.logDebug("SpidrCallCoreService", "handleReceivedIncomingCall: ignore already removed pending incoming call: ");
								} catch (MobileException e) {
									KandyLog.logError("SpidrCallCoreService", "handleReceivedIncomingCall: onLoginSucceeded:  " + e.getLocalizedMessage());
								}
							} else {
								KandyLog.logDebug("SpidrCallCoreService", "handleReceivedIncomingCall: call do not have SDP, forward ACK");
								// A push without a payload is resumed through forwardAck, which
								// fetches the descriptor before injecting.
								forwardAck(incomingCall, callback);
							}
						}
					});
				} catch (KandyGeneralException e) {
					KandyLog.logError("SpidrCallCoreService","handleReceivedIncomingCall:  Application is not connnected, push event cannot be handled err: "+ e.getLocalizedMessage());
					if (callback != null) {
						callback.handleEvent(1004, "Application is not connnected, push event cannot be handled");
					}
				}
			} else {
				KandyLog.logError("SpidrCallCoreService","handleReceivedIncomingCall: Kandy user is NULL. Application is not connected, push event cannot be handled. ");
				if (callback != null) {
					callback.handleEvent(1004, "Application is not connected, push event cannot be handled");
				}
			}
		}
	}

	/**
	 * Builds an outgoing passive call that has no SDK call yet. A null callee or callee URI gives
	 * null. callType is used only to decide on the wake-up event; the caller sets the call's type
	 * afterwards.
	 */
	private ReportingCall createPassiveOutgoingCall(UserUri caller, UserUri callee, CallType callType, StartCallMode outgoingCallOptions) {
		KandyLog.logDebug("SpidrCallCoreService", "createPassiveOutgoingCall: caller: "+ caller +" callee: "+callee+" outgoingCallOptions: "+outgoingCallOptions);
		if(callee == null) {
			KandyLog.logError("SpidrCallCoreService","createVoipCall:  invalid callee");
			return null;
		}
		if(callee.getUri() == null) {
			KandyLog.logError("SpidrCallCoreService","createVoipCall:  invalid callee uri");
			return null;
		}
		SpidrPassiveCall spidrPassiveCall = new SpidrPassiveCall(caller, callee, outgoingCallOptions);
		final ReportingCall fcall = new ReportingCall(spidrPassiveCall);
		String sessionId = fcall.getUniqueId();
		// The wake-up event is sent only for VOIP calls, and only when the global setting allows
		// it; it uses the wrapper's unique id as session id, and its outcome is only logged.
		if(KandyGlobalSettings.getInstance().isWakeupDestinationBeforeCallEnabled() && CallType.VOIP.equals(callType)) {

			EventsCoreService.getInstance();
			EventsCoreService.sendWakeupEvent(callee, sessionId, new VoidCallback() {
				@Override
				public void onResult() {
					KandyLog.logDebug("SpidrCallCoreService","onRequestSucceded:  sending wake up message suceeded");
				}

				@Override
				public void handleEvent(int responseCode, String err) {
					KandyLog.logError("SpidrCallCoreService", "onRequestFailed: failed to send wake up message "+err);
				}
				
			});
		}		
		// GSM monitoring starts before the call is registered, and both happen before the wrapper
		// is returned to the caller.
		gsmListener.startListening(fcall);
		addCall(fcall);
		return fcall;
	}

	@Override
	public void onMissedCall(MissedCall missedCall) {
		KandyLog.logDebug("SpidrCallCoreService","onMissedCall: call: "+missedCall);
		addPendingMissedCall(missedCall);
		boolean removePengingCallIfNeeded= removePendingCallIfNeeded(missedCall.getSessionData(), missedCall.getCallId());
		ReportingCall activeReportingCall = (ReportingCall) getCallBySessionId(missedCall.getSessionData());
		if (removePengingCallIfNeeded && activeReportingCall != null) {
			// Base listeners hear TERMINATED before handleCallTermination disposes the call, the
			// reverse of the ghost branch in callStatusChanged.
			CallTerminationReason callTerminationReason = new CallTerminationReason(9952, "Ghost call error");
			KandyLog.logDebug("SpidrCallCoreService",
					"terminateActiveCall: terminating call. Session id: "+ activeReportingCall.getUniqueId()+" callTerminationReason: "+callTerminationReason);
			SpidrCall spidrActiveCall = (SpidrCall) activeReportingCall.getCall();
			spidrActiveCall.setState(CallState.TERMINATED);
			spidrActiveCall.setMediaState(callTerminationReason);

			super.onCallStateChanged(CallState.TERMINATED,spidrActiveCall);
			handleCallTermination(spidrActiveCall);
		}
		super.onMissedCall(missedCall);
	}

	/**
	 * Matches by substring, not equality: an entry matches when its session data contains the
	 * given id, so an entry "abc-123;x" matches "abc-123". Only the first match is removed, and
	 * true is returned. A null id or an empty list returns false.
	 */
	private boolean removePendingMissedCallIfNeeded(String sessionData) {
		KandyLog.logDebug("SpidrCallCoreService","removePendingMissedCallIfNeeded: mPendingMissedCallMessages: "+pendingMissedCalls+" session data: "+sessionData);
		if(pendingMissedCalls==null || pendingMissedCalls.isEmpty()) {
			KandyLog.logDebug("SpidrCallCoreService","removePendingMissedCallIfNeeded: list is empty: "+pendingMissedCalls);
			return false;
		}
		if(sessionData!=null){
			for(CallEvent kandyCallEvent:pendingMissedCalls){
				KandyLog.logDebug("SpidrCallCoreService","removePendingMissedCallIfNeeded: mPendingMissedCallMessages: "+kandyCallEvent);
				KandyLog.logDebug("SpidrCallCoreService","removePendingMissedCallIfNeeded: session data: "+sessionData);
				// Entry session data is non-null here because addPendingMissedCall, the only place
				// that adds to this list, rejects events without it.
				if(kandyCallEvent.getSessionData().contains(sessionData)){
					KandyLog.logWarn("SpidrCallCoreService", "removePendingMissedCallIfNeeded: session data: "+sessionData+" found match!");
					if (kandyCallEvent != null) {
						// Removing from a copy-on-write list while its for-each loop runs is
						// allowed, and the method returns right after anyway.
						pendingMissedCalls.remove(kandyCallEvent);
						KandyLog.logDebug("SpidrCallCoreService","removePendingMissedCall:  from:"+kandyCallEvent.getSource()+", session ID: "+kandyCallEvent.getSessionData()+" pending calls count left: "+pendingMissedCalls.size());
					}
					return true;
				}	
			}
		}
		return false;
	}

	/**
	 * Another device took the call. A queued push for it is dropped, the event is kept as a
	 * pending missed call unless the local call is ANSWERING or TALKING, and an ANSWERED_CALL_PUSH
	 * report is sent. A local call still RINGING is then terminated with reason 9904.
	 */
	public void onCallAnsweredByOtherDevice(CallAnsweredOnOtherDevice event) {
		KandyLog.logDebug("SpidrCallCoreService","onCallAnsweredByOtherDevice: event: "+event);
		removePendingCallIfNeeded(event.getSessionData(), event.getCallId());
		ReportingCall activeReportingCall = (ReportingCall) getCallBySessionId(event.getSessionData());
		/*
		   First validate if the KandyAnsweredByAnotherDeviceCallMessage is for an ongoing call or 
		   for a successively answered call.
		*/
		CallState activeCallState;
		// An existing call whose state is null goes into neither branch, so its event is not
		// stored as pending missed.
		if (activeReportingCall != null && (activeCallState = activeReportingCall.getState()) != null) {
			KandyLog.logDebug("SpidrCallCoreService","onCallAnsweredByOtherDevice: active call state: "+activeCallState);
			// A call this device is answering or already talking on must not be flagged as a ghost
			// later, so the event is not stored for it.
			if (activeCallState == CallState.ANSWERING || activeCallState == CallState.TALKING){
				KandyLog.logDebug("SpidrCallCoreService", "Call state is "+activeCallState+" will not add to pending missed call messages");
			}
			else{
				addPendingMissedCall(event);
				KandyLog.logDebug("SpidrCallCoreService", "KandyAnsweredByAnotherDeviceCallMessage event is added to pending missed call messages");
				
			}
		}
		if (activeReportingCall == null) {
			addPendingMissedCall(event);
		}
		String sessionId = null;
		if(activeReportingCall == null) {
			OutgoingMessage loginMessage = pendingEventMap.containsKey(event.getSource())?pendingEventMap.get(event.getSource()) : (OutgoingMessage)null;
			if (loginMessage != null) {
				sessionId = loginMessage.getText();
			}
		}
		else
			sessionId = activeReportingCall.getUniqueId();

		JSONObject clientInfo;
		try {
			if(sessionId!=null) {
				clientInfo = new JSONObject().put("uniqueId", sessionId);
			}
			else{
				clientInfo=new JSONObject();
			}
			clientInfo.put("pushMethod",event.getReceiveMethod().toString() );
			AnalyticsReport analyticsReport = new AnalyticsReport(ReportType.PUSH, ClientAction.ANSWERED_CALL_PUSH, clientInfo);
			KandyCore.getInstance();
			ReportCoreService.getInstance().addReport(analyticsReport);
		} catch (JSONException e) {
			KandyLog.logError("SpidrCallCoreService", "Answered call push event could not be reported, "+e.getLocalizedMessage());
		}

		// Only a RINGING call is ended; in any other state the event has no effect beyond the
		// bookkeeping and report above.
		if (activeReportingCall != null) {
			final SpidrCall activeCall = (SpidrCall) activeReportingCall.getCall();
			if (CallState.RINGING.equals(activeCall.getState())) {
				KandyLog.logDebug("SpidrCallCoreService","onCallAnsweredByOtherDevice: terminating");
				activeCall.setState(CallState.TERMINATED);
				activeCall.setMediaState(new CallTerminationReason(9904,"Responded from another device"));
				super.onCallStateChanged(CallState.TERMINATED,activeCall);
				handleCallTermination(activeCall);

			} else {
				KandyLog.logDebug("SpidrCallCoreService", "onCallAnsweredByOtherDevice: "+EventType.CALL_ANSWERED_FROM_OTHER_DEVICE+" ignored");
				return; 
			}
		}

	}

	@Override
	public void onConnectionStateChanged(ConnectionState connectionState) {
		KandyLog.logDebug("SpidrCallCoreService","onConnectionStateChanged: new state: "+connectionState);

		if (ConnectionState.CONNECTED.equals(connectionState)) {

			if (pendingIncomingCalls != null) {
				/*
				 * We have pending incoming call, it means push message was received, but login
				 * was not succeeded, so we need to proceed with this call
				 */
				for (IncomingCallMessage pendingCall : pendingIncomingCalls) {

					KandyLog.logDebug("SpidrCallCoreService","onConnectionStateChanged:  handle pending incoming call from: " + pendingCall.getSource());

					if (pendingCall != null && !TextUtils.isEmpty(pendingCall.getSdp())) {
						try {

							KandyLog.logDebug("KandyIncomingCallMessage", "KandyIncomingCallMessage[INCOMING_CALL_VALIDITY_PERIOD=30000]");
							// Expiry test: expired when now exceeds timestamp plus 30,000 ms.
							// Example: a timestamp of 1,000,000 and now 1,031,000 gives 1,031,000
							// - 1,030,000 = 1,000 > 0, so the push is skipped; at now 1,029,000
							// the result is -1,000 and it is replayed.
							boolean ignoreCall = (System.currentTimeMillis() - (pendingCall.getTimestamp() + 30000L)) > 0;
							if (!ignoreCall) {
								KandyLog.logDebug("SpidrCallCoreService","onConnectionStateChanged:  handle pending incoming call from: " + pendingCall.getSource());                        
								// receivePushNotification checks the connection state again, so if
								// it has changed since this event, the message is added back to
								// the queue, which is already present in the list and so left as
								// is.
								receivePushNotification(true, pendingCall);
							} else {
								/* current time is greater than call valid from the off call time,
								 *  so we should be ignoring this pending call since it is expired.
								 */
								KandyLog.logDebug("SpidrCallCoreService","onConnectionStateChanged:  do not handle pending incoming call from: " + pendingCall.getSource() + " call is expired");
							}
						} catch (MobileException e) {
							KandyLog.logError("SpidrCallCoreService","onConnectionStateChanged:  " + e.getLocalizedMessage());
						}
					} else {
						KandyLog.logDebug("SpidrCallCoreService","onConnectionStateChanged:  pending incoming call has no SDP");
					}
				}
				// Every entry is removed, including expired ones, those without a payload, and any
				// added during the loop that the snapshot iterator did not see.
				pendingIncomingCalls.clear();
				KandyLog.logDebug("SpidrCallCoreService","clearPendingCalls:  pending calls left: "+pendingIncomingCalls.size());
			}
		} else {
			clearPendingMissedCalls();
		}
	}

	/**
	 * Synchronized on the singleton. The passive wrapper is marked passive and set RINGING before
	 * it is registered, and the base listeners get the new incoming call followed by a RINGING
	 * state change.
	 */
	private synchronized void onPassiveIncomingCall(SpidrPassiveCall spidrPassiveCall) {
		KandyLog.logDebug("SpidrCallCoreService", "onPassiveIncomingCall: CallId: "+spidrPassiveCall.getRemoteUri()+" from:"+spidrPassiveCall.getRemoteUri() );

		final ReportingCall reportingCall = new ReportingCall(spidrPassiveCall);
		reportingCall.setPassive(true);
		spidrPassiveCall.setState(CallState.RINGING);
		addCall(reportingCall);
		if (gsmListener != null) {
			gsmListener.startListening(reportingCall);
		}
		super.onIncomingCall(reportingCall);
		super.onCallStateChanged(CallState.RINGING, spidrPassiveCall);
	}

	/**
	 * Shared back end of the async outgoing methods. Validation failures go to callCreationFailed
	 * with code 2003. A missing source defaults to the current session user. The SDK call is then
	 * created under uniqueId, and the listener passed in receives the SDK's creation result.
	 */
	private void createOutgoingCall(String uniqueId, UserUri sourceUri, UserUri destUri, StartCallMode startCallMode,
			final OutgoingCallCreateInterface callListener) {

		KandyLog.logDebug("SpidrCallCoreService", "createOutgoingCall: caller: "
				+ sourceUri + " callee: " + destUri + " outgoingCallOptions: " + startCallMode);

		if (destUri == null) {
			KandyLog.logError("SpidrCallCoreService", "createVoipCall:  invalid callee");
			callListener.callCreationFailed(new MobileError(2003,
					"callee can not be null"));
			return;
		}

		if (destUri.getUri() == null) {
			KandyLog.logError("SpidrCallCoreService", "createVoipCall:  invalid callee uri");
			callListener.callCreationFailed(new MobileError(2003,
					"callee Uri can not be null"));
			return;
		}

		String callee = destUri.getUri();

		if (sourceUri == null) {
			try {
				sourceUri = new UserUri(Kandy.getSessionService().getCurrentUser().getUserId());
			} catch (KandyGeneralException e) {
				KandyLog.logError("SpidrCallCoreService", "createVoipCall:  invalid caller uri " + e.toString());
				callListener.callCreationFailed(new MobileError(2003,
						"caller Uri can not be null"));
				return;
			}
		}

		// The lookup comes before the SDK call so that an already registered wrapper for this id
		// can report OUTGOING_CALL_CREATE; with no such wrapper nothing is reported.
		ReportingCall reportingCall = (ReportingCall) getCallByCallId(uniqueId);
		String src = sourceUri.getUri();
		callService.createOutgoingCall(uniqueId, src, callee, this, callListener);

		if (reportingCall == null) {
			return;
		}

		reportingCall.reportCallState(ClientAction.OUTGOING_CALL_CREATE);
	}

	/**
	 * Adds the event unless it is null, already present by equality, or has no session data, and
	 * returns whether it was added. The session data rule is what lets
	 * removePendingMissedCallIfNeeded call contains on every entry.
	 */
	private boolean addPendingMissedCall(CallEvent message) {
		boolean isPendingMissedCallAdded = false;
		if (message != null && !pendingMissedCalls.contains(message) && message.getSessionData()!=null) {
			isPendingMissedCallAdded = pendingMissedCalls.add(message);
			KandyLog.logDebug("SpidrCallCoreService","addPendingMissedCall:  from:"+message.getSource()+", session ID: "+message.getSessionData()+", Session data: "+message.getSessionData()+"new pending missed calls count: "+pendingMissedCalls.size());
		}
		return isPendingMissedCallAdded;
	}	

	/**
	 * Checks run in a fixed order. A pending missed call matching the session data is consumed and
	 * ignores the push. Otherwise an empty session id lets the push through. Otherwise a call
	 * already registered under the session ignores it as a duplicate.
	 */
	private boolean shouldIgnoreCall(IncomingCallMessage incomingCall) {
		boolean ignoreCall = false;
		KandyLog.logDebug("SpidrCallCoreService",	"shouldIgnoreCall: incomingCall: "+incomingCall);
		KandyLog.logDebug("SpidrCallCoreService",	"shouldIgnoreCall: Session data: "+incomingCall.getSessionData());	        


		if( removePendingMissedCallIfNeeded(incomingCall.getSessionData())) {
			ignoreCall=  true;
		}

		else if (TextUtils.isEmpty(incomingCall.getSessionData())) {
			ignoreCall=  false;
		}

		else if (getCallBySessionId(incomingCall.getSessionData()) != null) {
			ignoreCall= true;
		}

		return ignoreCall;
	}

	/**
	 * Per queued push, a message with session data matches when it contains sessionData; a message
	 * without session data is compared by exact callId instead. A null sessionData returns false
	 * before any callId comparison, and the first match is removed.
	 */
	private boolean removePendingCallIfNeeded(String sessionData,
			String callId) {
		KandyLog.logDebug("SpidrCallCoreService","removePendingCallIfNeeded: sessionData: "+sessionData);
		if(pendingIncomingCalls==null || pendingIncomingCalls.isEmpty()) {
			KandyLog.logDebug("SpidrCallCoreService","removePendingCallIfNeeded: mPendingIncomingCallMessages is null or empty");
			return false;
		}      
		if(sessionData!=null){
			for(IncomingCallMessage pendingCall:pendingIncomingCalls){                
				KandyLog.logDebug("SpidrCallCoreService","removePendingCallIfNeeded: mPendingIncomingCallMessages: "+pendingCall);
				KandyLog.logDebug("SpidrCallCoreService","removePendingCallIfNeeded: session data: "+sessionData);
				if(pendingCall.getSessionData() != null){
					if(pendingCall.getSessionData().contains(sessionData)){
						KandyLog.logDebug("SpidrCallCoreService","removePendingCallIfNeeded: sessionData: "+sessionData+" found match!");
						return removePendingCall(pendingCall);   
					}   
				}
				else {
					KandyLog.logDebug("SpidrCallCoreService","removePendingCallIfNeeded: mPendingIncomingCallMessages session data: "+pendingCall.getSessionData()+", proceed with callId");
					if(pendingCall.getCallId().equals(callId)) {
						KandyLog.logDebug("SpidrCallCoreService","removePendingCallIfNeeded: callId: "+callId+" found match!");
						return removePendingCall(pendingCall);
					}
				}
			}
		}
		return false;

	}

	/**
	 * After the duplicate and ghost check, a passive push becomes a ringing passive call through
	 * the singleton. An active push with a payload is injected, and the callback gets onResult
	 * even when it was only queued; a MobileException gives code 10501. An active push without a
	 * payload goes to forwardAck.
	 */
	private void handleCall(IncomingCallMessage incomingCall, VoidCallback callback) {

		if (shouldIgnoreCall(incomingCall)) {
			KandyLog.logWarn("SpidrCallCoreService", "handleCall:  ignore duplicate event, we're already handling call from: " + incomingCall.getSource());
			return;
		}         

		if (incomingCall.getPushType() == PushType.PASSIVE_PUSH) {
			SpidrPassiveCall spidrPassiveCall = new SpidrPassiveCall(incomingCall);
			KandyLog.logDebug("SpidrCallCoreService", "handleCall:  We are in PASSIVE PUSH call with: "+spidrPassiveCall.getRemoteUri());
			getInstance().onPassiveIncomingCall(spidrPassiveCall);
		} else {
			KandyLog.logDebug("SpidrCallCoreService","handleCall:  We are in Active Push with: " + incomingCall.getSource());
			if (!TextUtils.isEmpty(incomingCall.getSdp())) {
				KandyLog.logDebug("SpidrCallCoreService", "handleCall:  we have SDP no need to forward call, SDP: "+incomingCall.getSdp());
				try {
					receivePushNotification(true, incomingCall);
					if (callback != null) {
						callback.onResult();
					}
				} catch (MobileException e) {
					KandyLog.logError("SpidrCallCoreService", "handleCall: receivePushNotification MobileException: "+e.getLocalizedMessage(), e);
					if (callback != null) {
						callback.handleEvent(10501, e.getLocalizedMessage());
					}
				}
			} else {
				KandyLog.logDebug("SpidrCallCoreService","handleCall:  call do not have SDP, forward ACK ");
				forwardAck(incomingCall,callback);
			}
		}
	}

	/**
	 * The registry entry is found through the call's local URI. The whole pending missed list is
	 * emptied, and the call's listener is detached so it gets no further events.
	 */
	private void disposeCall(SpidrCall call) {
		KandyLog.logDebug("SpidrCallCoreService", "disposeCall: callId: "+call.getRemoteUri());
		removeCall((ReportingCall) getCallByCallId(call.getLocalUri()));
		clearPendingMissedCalls();
		call.setCallListener(null);
	}

	private boolean removePendingCall(IncomingCallMessage kandyCallMessage) {
		boolean isRemoved =  false;
		if (kandyCallMessage != null) {
			isRemoved =  pendingIncomingCalls.remove(kandyCallMessage);
			KandyLog.logDebug("SpidrCallCoreService","removePendingCall:  from:"+kandyCallMessage.getSource()+", session ID: "+kandyCallMessage.getSessionData()+" pending calls left: "+pendingIncomingCalls.size());
		}
		return isRemoved;
	}

	/**
	 * Synchronized lazy creation. The first call runs the constructor, with its SDK and session
	 * listener registration and the posted GSM listener setup.
	 */
	public static synchronized CallCoreService getInstance() {
		if (instance == null) {
			instance = new CallCoreService();
		}
		return instance;
	}

	/**
	 * Asks the route service to forward the call and return its descriptor. On success the
	 * descriptor is stored on the message and injected with the returned useSdp flag, and the
	 * callback gets onResult; a MobileException gives code 10501. A route failure passes its own
	 * code and text to the callback.
	 */
	private void forwardAck(final IncomingCallMessage incomingCall, final VoidCallback callback) {
		KandyLog.logDebug("SpidrCallCoreService","forwardAck: incomingCall: "+incomingCall);

		RouteCallCoreService.getInstance().startCallForward(incomingCall.getCallId(), incomingCall.getSessionData(), new CallForwardResponseHandler() {
			
			@Override
			public void handleEvent(int responseCode, String err) {
				KandyLog.logError("SpidrCallCoreService", "onRequestFailed: responseCode: "+responseCode+" err: "+err);
				if (callback != null) {
					callback.handleEvent(responseCode, err);
				}
			}
			
			@Override
			public void onForwardResult(boolean useSdp, String sdp) {
				KandyLog.logDebug("SpidrCallCoreService", "onRequestSuccess: SDP: "+sdp);
				try {
					incomingCall.setSdp(sdp);
					receivePushNotification(useSdp,incomingCall);
					if (callback != null) {
						callback.onResult();
					}
				} catch (MobileException e) {
					KandyLog.logError("SpidrCallCoreService", "receivePushNotification MobileException: "+e.getLocalizedMessage(), e);  
					if (callback != null) {
						callback.handleEvent(10501, e.getLocalizedMessage());
					}
				}
			}
		});
	}

	private void clearPendingMissedCalls() {
		pendingMissedCalls.clear();
		KandyLog.logDebug("SpidrCallCoreService","clearPendingMissedCalls:  pending missed call left: "+pendingMissedCalls.size());
	}

	@Override
	public IncomingCall createCall(UserUri sourceUri,
			UserUri destUri) {
		KandyLog.logDebug("SpidrCallCoreService","createSIPTrunkCall: caller: "+ sourceUri+" callee: "+destUri);
		ReportingCall reportingCall = null;
		if(destUri == null) {
			KandyLog.logError("SpidrCallCoreService","createSIPTrunkCall:  invalid callee");
			return null;      
		}

		String callee = destUri.getUri();

		if (TextUtils.isEmpty(callee)) {
			KandyLog.logError("SpidrCallCoreService","createSIPTrunkCall:  invalid number");
			return null;
		}
		callee = UserUri.normalizeUri(callee);
		UserUri calleeUri = null;
		try {
			calleeUri = new UserUri(callee);
		} catch (KandyGeneralException e) {
			KandyLog.logError("SpidrCallCoreService","createSIPTrunkCall:  " + e.getLocalizedMessage(), e);
			return null;
		}
		reportingCall = createPassiveOutgoingCall(sourceUri, calleeUri, CallType.SIP_TRUNK, StartCallMode.AUDIO_ONLY_CALL);

		if (reportingCall != null) {
			SpidrPassiveCall spidrPassiveCall = (SpidrPassiveCall) reportingCall.getCall();
			spidrPassiveCall.setType(CallType.SIP_TRUNK);
		}      
		return reportingCall;
	}

	/**
	 * VOIP passive call: unlike the other two passive builders, the callee is not normalised here,
	 * and the null checks are left to createPassiveOutgoingCall.
	 */
	@Override
	public IncomingCall createCallWithOptions(UserUri sourceUri,
			UserUri destUri, StartCallMode options) {
		KandyLog.logDebug("SpidrCallCoreService", "createVoipCall: caller: "+ sourceUri+" callee: "+destUri+" outgoingVoipCallOptions: "+options);
		ReportingCall reportingCall = createPassiveOutgoingCall(sourceUri, destUri, CallType.VOIP, options);
		if (reportingCall != null) {
			SpidrPassiveCall spidrPassiveCall = (SpidrPassiveCall) reportingCall.getCall();
			spidrPassiveCall.setType(CallType.VOIP);
		}      
		return reportingCall;
	}

	@Override
	public IncomingCall createCallByUri(UserUri sourceUri,
			String destUri, PrivacyMode option) {
		KandyLog.logDebug("SpidrCallCoreService", "createOutCall: caller: "+ sourceUri+" number: "+destUri+" outgingPSTNCallOption: "+option);
		if (destUri == null || TextUtils.isEmpty(destUri)) {
			KandyLog.logError("SpidrCallCoreService","createOutCall:  invalid callee");
			return null;    
		}

		destUri = UserUri.normalizeUri(destUri);
		UserUri calleeUri=null;
		try {
			calleeUri = new UserUri(destUri);
		} catch (KandyGeneralException e) {
			KandyLog.logError("SpidrCallCoreService","createOutCall:  "+e.getLocalizedMessage(), e);
			return null;
		}
		ReportingCall reportingCall = createPassiveOutgoingCall(sourceUri, calleeUri, CallType.PSTN, StartCallMode.AUDIO_ONLY_CALL);

		if (reportingCall != null) {
			SpidrPassiveCall spidrPassiveCall = (SpidrPassiveCall) reportingCall.getCall();
			spidrPassiveCall.setType(CallType.PSTN);
			spidrPassiveCall.setPstnCallback(option);

			// The backup configuration is applied only when the call was created.
			// handleCallTermination applies the primary configuration again for a call whose
			// getStats() is CallType.PSTN.
			SpidrConfigurationData spidrConfigurationData = settingsProvider.getBackupConfig();
			settingsProvider.applyConfiguration(spidrConfigurationData);

			KandyLog.logWarn("SpidrCallCoreService", "Setting Spidr PSTN configuration.");
			KandyLog.logWarn("SpidrCallCoreService", " PSTN Rest Server Adress "+ spidrConfigurationData.getRestServerAddress());
		}      
		return reportingCall;
	}

	@Override
	public void onRegistrationStateChanged(RegistrationState state) {
		//  Do nothing        
	}

	@Override
	public void forwardCall(UserUri callUser, String firstCallId,
			String secondCallId, CallListener callListener) {
		KandyLog.logDebug("SpidrCallCoreService","createThreeWayCall: caller: "+callUser + "firstCallId: "+firstCallId + ", secondCallId:"+ secondCallId);

		UserUri callee;  
		try {
			String callExtension = "conference";
			callee = new UserUri(UserUri.normalizeUri(callExtension));
		} catch (KandyGeneralException e) {
			KandyLog.logError("SpidrCallCoreService","createThreeWayCall: call creation failed because callRecord can not created:" + e.getLocalizedMessage(),e);
			return;
		}
		KandyLog.logDebug("SpidrCallCoreService", "createThreeWayCall: conference user:"+callee);
		KandyLog.logDebug("SpidrCallCoreService", "createThreeWayCall: caller:"+callUser);

		final ReportingCall firstCall = (ReportingCall) getCallBySessionId(firstCallId);
		final ReportingCall secondCall = (ReportingCall) getCallBySessionId(secondCallId);
		SpidrPassiveCall spidrPassiveCall = new SpidrPassiveCall(callUser, callee,StartCallMode.AUDIO_ONLY_CALL);
		ExtendedReportingCall threeWayReportingCall = new ExtendedReportingCall(spidrPassiveCall);
		threeWayReportingCall.setLocalParty(firstCall.getLocalAddress());
		threeWayReportingCall.setRemoteParty(secondCall.getLocalAddress());
		threeWayReportingCall.setDate(firstCall.getStartTime());
		Date today = new Date(System.currentTimeMillis());
		// Elapsed times, not absolute ones, are stored. Example: if the first call started 300,000
		// ms ago and the second 60,000 ms ago, start gets 300,000 and end gets 60,000.
		long startedDuration = today.getTime()-firstCall.getStartTime().getTime();
		threeWayReportingCall.setStartTimeMillis(startedDuration);
		long conferenceStartedDuration = today.getTime()-secondCall.getStartTime().getTime();
		threeWayReportingCall.setEndTimeMillis(conferenceStartedDuration);

		addCall(threeWayReportingCall);
		removeCall(firstCall);
		removeCall(secondCall);		
		OutgoingCallCreator outgoingCallCreator = new OutgoingCallCreator(threeWayReportingCall.getUniqueId(), callee, StartCallMode.AUDIO_ONLY_CALL, CallType.VOIP, callListener);
		callService.createThreeWayCall(firstCall.getCallId(), secondCall.getCallId(), CallCoreService.this, outgoingCallCreator);
	}
	
	/**
	 * Stops GSM monitoring first, even when the argument is null. For a PSTN call it applies the
	 * primary configuration. A call that started and has no end time yet gets an end time, a
	 * duration, a recording id and an activity record, so a call that never reached IN_CALL gets
	 * none, and a second termination does not redo them. The call is disposed last.
	 */
	public void handleCallTermination(final SpidrCall mActiveCall) {
		gsmListener.stopListening();

		if (mActiveCall == null) {
			KandyLog.logError("SpidrCallCoreService","handleCallTermination:  mActiveCall == null ");
			return;
		}
		
		if (mActiveCall.getStats() == CallType.PSTN) {
			SpidrConfigurationData spidrConfigurationData = settingsProvider.getPrimaryConfig();
			settingsProvider.applyConfiguration(spidrConfigurationData);
			KandyLog.logWarn("SpidrCallCoreService", "Spidr default configuration is set after ended PSTN call.");
			KandyLog.logWarn("SpidrCallCoreService", " Spidr rest server adress "+spidrConfigurationData.getRestServerAddress());
		}

		KandyLog.logDebug("SpidrCallCoreService","handleCallTermination: spidrCall: "+mActiveCall.getRemoteUri());

		if (mActiveCall.getStartTime() != null && mActiveCall.getEndTime() == null) {
			mActiveCall.setEndTime(new Date(System.currentTimeMillis()));
			// Duration is the end minus the start in milliseconds; a start of 1,000 and an end of
			// 61,000 give 60,000.
			mActiveCall.setDuration(mActiveCall.getEndTime().getTime() - mActiveCall.getStartTime().getTime());
			mActiveCall.setRecordingId(TimeFormatter.formatRelative(mActiveCall.getStartTime().getTime()));
			mActiveCall.createActivityRecord();
		}
		disposeCall(mActiveCall);
	}

	@Override
	public void onRegistered(String message) {
        // Do nothing
	}

	/**
	 * Failures before the SDK is reached go to onCallFailed with a null call and code 2003.
	 */
	public void createSIPTrunkCallAsync(String uniqueId, UserUri sourceUri,
			UserUri destUri, CallListener callListener) {

		KandyLog.logDebug("SpidrCallCoreService", "createSIPTrunkCallAsync: caller: "+ sourceUri+" callee: "+destUri);
		if(destUri == null) {
			KandyLog.logError("SpidrCallCoreService","createSIPTrunkCallAsync:  invalid callee");
			callListener.onCallFailed(null, 2003, "createSIPTrunkCall:  invalid callee");    
			return;
		}

		String callee = destUri.getUri();

		if (TextUtils.isEmpty(callee)) {
			KandyLog.logError("SpidrCallCoreService","createSIPTrunkCallAsync:  invalid number");
			callListener.onCallFailed(null, 2003, "createSIPTrunkCall:  invalid number");
			return;
		}
		// dial prefix of SIP trunk calls
		callee = "72"+UserUri.normalizeUri(callee);
		UserUri calleeUri = null;
		try {
			calleeUri = new UserUri(callee);
		} catch (KandyGeneralException e) {
			KandyLog.logError("SpidrCallCoreService","createSIPTrunkCallAsync:  "+e.getLocalizedMessage(), e);
			callListener.onCallFailed(null, 2003, "createSIPTrunkCall:  invalid number");
			return;
		}  

		OutgoingCallCreator outgoingCallCreator = new OutgoingCallCreator(uniqueId, destUri,
				StartCallMode.START_CALL_WITHOUT_VIDEO, CallType.SIP_TRUNK, callListener);

		createOutgoingCall(uniqueId, sourceUri, calleeUri, StartCallMode.START_CALL_WITHOUT_VIDEO, outgoingCallCreator);
	}

	/**
	 * No validation here: createOutgoingCall rejects a null callee or URI and reports code 2003
	 * through the creator's callCreationFailed.
	 */
	public void createVoipCallAsync(String uniqueId, UserUri sourceUri,
			UserUri destUri, CallListener callListener, StartCallMode outgoingCallOptions) {

		KandyLog.logDebug("SpidrCallCoreService", "createVoipCallAsync: caller: "+ sourceUri+" callee: "+destUri+" outgoingVoipCallOptions: "+outgoingCallOptions);

		OutgoingCallCreator outgoingCallCreator = new OutgoingCallCreator(uniqueId, destUri,
				outgoingCallOptions, CallType.VOIP, callListener);

		createOutgoingCall(uniqueId, sourceUri, destUri, outgoingCallOptions, outgoingCallCreator);
	}

	public void createOutCallAsync(String uniqueId, UserUri sourceUri,
			String destUri, PrivacyMode option, CallListener callListener) {

		KandyLog.logDebug("SpidrCallCoreService", "createOutCallAsync: caller: "+ sourceUri+" number: "+destUri+" outgingPSTNCallOption: "+option);
		if (destUri == null || TextUtils.isEmpty(destUri)) {
			KandyLog.logError("SpidrCallCoreService","createOutCallAsync:  invalid callee");		
			callListener.onCallFailed(null, 2003, "createSIPTrunkCall:  invalid callee");
			return;
		}

		// Example: a normalised number 1234 is dialled as 71731234 when the privacy option is
		// BLOCKED and as 711234 otherwise.
		String normalizedNumber = UserUri.normalizeUri(destUri);
		// dial prefix of PSTN calls, followed by the caller id blocking prefix when blocked
		destUri = "71" + (PrivacyMode.BLOCKED == option?"73"+normalizedNumber: normalizedNumber);
		UserUri calleeUri=null;

		// A parse failure is only logged and leaves calleeUri null; createOutgoingCall then
		// reports code 2003 through the creator instead of returning here.
		try {
			calleeUri = new UserUri(destUri);
		} catch (KandyGeneralException e) {
			KandyLog.logError("SpidrCallCoreService","createOutCallAsync:  "+e.getLocalizedMessage(), e);
		}  
		UserUri realCallee = null;

		try {
			realCallee = new UserUri(normalizedNumber);
		} catch (KandyGeneralException e) {
			KandyLog.logError("SpidrCallCoreService","createOutCallAsync:  "+e.getLocalizedMessage(), e);
		}  

		// The creator gets both the real number and the prefixed dial URI, while the SDK is given
		// only the prefixed one.
		OutgoingCallCreator outgoingCallCreator = new OutgoingCallCreator(uniqueId, realCallee, calleeUri,
				StartCallMode.AUDIO_ONLY_CALL, CallType.PSTN, callListener);
		createOutgoingCall(uniqueId, sourceUri, calleeUri, StartCallMode.AUDIO_ONLY_CALL, outgoingCallCreator);
	}

	@Override
	public void startCallForward(String callId, String sessionId, CallForwardResponseHandler callback) {
		KandyLog.logDebug("SpidrCallCoreService","forwardACK: callId: "+callId);

		throw new UnsupportedOperationException();
	}

	@Override
	public void onEvent(JSONObject jsonObject) {
        //  Do nothing
	}


	@Override
	public boolean isActive() {
		KandyLog.logDebug("SpidrCallCoreService", "isInGSMCall" );

		throw new UnsupportedOperationException();
	}

	@Override
	public void acceptCallFailed(IncomingCallInterface incomingCallInterface,
			MobileError error) {
		KandyLog.logError("SpidrCallCoreService",
				"acceptCallFailed: callInterface: " + incomingCallInterface + " error: " + error);
		ReportingCall activeReportingCall = (ReportingCall) getCallBySessionId(incomingCallInterface.getCallId());
		if (activeReportingCall != null) {
			final SpidrCall activeCall = (SpidrCall) activeReportingCall.getCall();

			if (activeCall != null) {
				activeCall.acceptCallFailed(incomingCallInterface, error);
			}
			activeReportingCall.reportCallState(ClientAction.ACCEPT_CALL_FAIL);

		} else {
			KandyLog.logWarn("SpidrCallCoreService", "acceptCallFailed:  call was disposed");
		}

		SpidrRegistrationCore.getInstance().onInternalError(error);
	}

	@Override
	public void acceptCallSucceed(IncomingCallInterface incomingCallInterface) {
		// The wrapped call hears of the accept before the success report is recorded; a disposed
		// call only gets a warning.
		KandyLog.logDebug("SpidrCallCoreService",
				"acceptCallSucceed: callInterface: " + incomingCallInterface);

		ReportingCall activeReportingCall = (ReportingCall) getCallBySessionId(incomingCallInterface.getCallId());
		if (activeReportingCall != null) {
			final SpidrCall activeCall = (SpidrCall) activeReportingCall.getCall();

			if (activeCall != null) {
				activeCall.acceptCallSucceed(incomingCallInterface);
			}
			activeReportingCall.reportCallState(ClientAction.ACCEPT_CALL_SUCCESS);
		} else {
			KandyLog.logWarn("SpidrCallCoreService", "enclosing_method:  call was disposed");
		}
	}

	@Override
	public VideoSettings getCallConfig() {
		KandyLog.logDebug("SpidrCallCoreService", "getSettings" );

		throw new UnsupportedOperationException();
	}

	@Override
	public void onUnregistered(String message) {
		// do nothing
	}

	@Override
	public void onAuthFailed(String message) {
		// do nothing
	}

	@Override
	public void callAdditionalInfoChanged(CallInterface callInterface,
			Map<String, String> callAdditionalInfo) {
		KandyLog.logDebug("SpidrCallCoreService", "callAdditionalInfoChanged: callInterface: "+callInterface + " map: "+callAdditionalInfo);
		if (callAdditionalInfo == null || callAdditionalInfo.isEmpty()) {
			KandyLog.logDebug("SpidrCallCoreService", "callAdditionalInfoChanged:  info is null");
			return;
		}

		String callId = callAdditionalInfo.get("callId");
		if (TextUtils.isEmpty(callId)) {
			KandyLog.logDebug("SpidrCallCoreService", "callAdditionalInfoChanged:  call ID is null.");
			return;
		}

		reportDetailedInfo(callAdditionalInfo);

		String action = callAdditionalInfo.get("action");
		if (!TextUtils.isEmpty(action) && "iceState".equals(action)) {
			MediaState mediaState = MediaState.fromString(callAdditionalInfo.get("type"));
			if (mediaState != null) {
				ReportingCall activeReportingCall = (ReportingCall)getCallByCallId(callInterface.getId());
				if (activeReportingCall != null && callId.equals(activeReportingCall.getUniqueId()) &&
						CallState.TALKING.equals(activeReportingCall.getState())) {
					super.onMediaStateChanged(activeReportingCall,mediaState);
				}
			}
		}
	}

	@Override
	public void onError(String message) {
		// do nothing
	}

	@Override
	public void endCallFailed(CallInterface callInterface, MobileError mobileError) {
		KandyLog.logError("SpidrCallCoreService", "endCallFailed: callInterface: "+callInterface + " error: "+mobileError);
		ReportingCall activeReportingCall = (ReportingCall) getCallBySessionId(callInterface.getCallId());
		if (activeReportingCall != null) {
			final SpidrCall activeCall = (SpidrCall) activeReportingCall.getCall();
			activeCall.endCallFailed(callInterface, mobileError);
		} else {
			KandyLog.logWarn("SpidrCallCoreService", "endCallFailed:  Active call is disposed already");
		}
		SpidrRegistrationCore.getInstance().onInternalError(mobileError);
	}

	@Override
	public void endCallSucceeded(CallInterface callInterface) {
		KandyLog.logDebug("SpidrCallCoreService","endCallSucceeded: callInterface: "+callInterface);
	}

	@Override
	public void errorReceived(CallInterface callInterface, MobileError mobileError) {
		KandyLog.logError("SpidrCallCoreService","errorReceived: callInterface: "+callInterface+ " error: "+mobileError);
		ReportingCall activeReportingCall = (ReportingCall) getCallByCallId(callInterface.getId());
		if (activeReportingCall != null) {
			final SpidrCall activeCall = (SpidrCall) activeReportingCall.getCall();

			if (activeCall != null) {
				activeCall.setState(CallState.TERMINATED);
				activeCall.setMediaState(new CallTerminationReason(9951,"Unknown error"));
				super.onCallStateChanged(CallState.TERMINATED,activeCall);
			}
		} else {
			KandyLog.logWarn("SpidrCallCoreService","errorReceived:  call already disposed");
		}
	}

	@Override
	public void errorReceived(MobileError mobileError) {
		KandyLog.logError("SpidrCallCoreService","errorReceived: error: "+mobileError);
	}

	@Override
	public void establishCallFailed(OutgoingCallInterface outgoingCallInterface,
			MobileError mobileError) {
		KandyLog.logError("SpidrCallCoreService", "establishCallFailed: outgoingCallInterface: "+outgoingCallInterface+ " error: "+mobileError);
		ReportingCall activeReportingCall = (ReportingCall) getCallByCallId(outgoingCallInterface.getId());
		if (activeReportingCall != null) {
			final SpidrCall activeCall = (SpidrCall) activeReportingCall.getCall();
			if (activeCall != null) {
				activeCall.setState(SpidrCallStateWrapper.toApiCallState(outgoingCallInterface.getCallState().getType()));
				activeCall.establishCallFailed(outgoingCallInterface, mobileError);
				gsmListener.stopListening();
			}

			activeReportingCall.reportCallState(ClientAction.ESTABLISH_CALL_FAIL);
		} else {
			KandyLog.logWarn("SpidrCallCoreService", "establishCallFailed:  call was disposed");
		}
		SpidrRegistrationCore.getInstance().onInternalError(mobileError);
	}

	@Override
	public void establishCallSucceeded(OutgoingCallInterface outgoingCallInterface) {
		KandyLog.logDebug("SpidrCallCoreService", "establishCallSucceeded: outgoingCallInterface: "+outgoingCallInterface);
		ReportingCall activeReportingCall = (ReportingCall) getCallByCallId(outgoingCallInterface.getId());
		if (activeReportingCall != null) {
			final SpidrCall activeCall = (SpidrCall) activeReportingCall.getCall();
			if (activeCall != null) {
   				 // The SDK-assigned call id is copied onto the wrapped call before its state and
   				 // success handler run.
   				 activeCall.setCallId(outgoingCallInterface.getCallId());
				activeCall.setState(SpidrCallStateWrapper.toApiCallState(outgoingCallInterface.getCallState().getType()));
				activeCall.establishCallSucceeded(outgoingCallInterface);
			} else {
				KandyLog.logWarn("SpidrCallCoreService","establishCallSucceeded: doing noting since mActiveCall is null");
			}
			activeReportingCall.reportCallState(ClientAction.ESTABLISH_CALL_SUCCESS);
		} else {
			KandyLog.logWarn("SpidrCallCoreService", "establishCallSucceeded:  call was disposed");
		}
	}

	@Override
	public void holdCallFailed(CallInterface callInterface, MobileError mobileError) {
		KandyLog.logError("SpidrCallCoreService", "holdCallFailed: callInterface: "+callInterface+ " error: "+mobileError);
		ReportingCall activeReportingCall = (ReportingCall) getCallBySessionId(callInterface.getCallId());
		if (activeReportingCall != null) {
			final SpidrCall activeCall = (SpidrCall) activeReportingCall.getCall();
			activeReportingCall.reportCallState(ClientAction.HOLD_CALL_FAIL);
			if (activeCall != null) {
				activeCall.setState(SpidrCallStateWrapper.toApiCallState(callInterface.getCallState().getType()));
				activeCall.holdCallFailed(callInterface, mobileError);
			}
		} else {
			KandyLog.logWarn("SpidrCallCoreService", "holdCallFailed:  call was disposed");
		}
		SpidrRegistrationCore.getInstance().onInternalError(mobileError);
	}

	@Override
	public void holdCallSucceed(CallInterface callInterface) {
		KandyLog.logDebug("SpidrCallCoreService", "holdCallSucceed: callInterface: "+callInterface);
		ReportingCall activeReportingCall = (ReportingCall) getCallBySessionId(callInterface.getCallId());
		if (activeReportingCall != null) {
			final SpidrCall activeCall = (SpidrCall) activeReportingCall.getCall();
			activeReportingCall.reportCallState(ClientAction.HOLD_CALL_SUCCESS);
			if (activeCall != null) {
				activeCall.setState(SpidrCallStateWrapper.toApiCallState(callInterface.getCallState().getType()));
				activeCall.holdCallSucceed(callInterface);
			}
		} else {
			KandyLog.logWarn("SpidrCallCoreService", "holdCallSucceed:  call was disposed");
		}
	}

	@Override
	public void ignoreFailed(IncomingCallInterface incomingCallInterface, MobileError mobileError) {
		KandyLog.logError("SpidrCallCoreService", "ignoreFailed: incomingCallInterface: "+incomingCallInterface+ " error: "+mobileError);
		ReportingCall reportingCall = (ReportingCall) getCallBySessionId(incomingCallInterface.getCallId());
		if(reportingCall != null) {
			reportingCall.reportCallState(ClientAction.IGNORE_CALL_FAIL);
		}
		SpidrRegistrationCore.getInstance().onInternalError(mobileError);
	}

	@Override
	public void ignoreSucceed(IncomingCallInterface incomingCallInterface) {
		KandyLog.logDebug("SpidrCallCoreService", "ignoreSucceed: incomingCallInterface: "+incomingCallInterface);
		ReportingCall reportingCall = (ReportingCall) getCallBySessionId(incomingCallInterface.getCallId());
		if (reportingCall == null) return;
			reportingCall.reportCallState(ClientAction.IGNORE_CALL_SUCCESS);
	}

	@Override
	public void joinFailed(CallInterface callInterface, MobileError mobileError) {
		KandyLog.logError("SpidrCallCoreService", "joinFailed: callInterface: "+callInterface + " error: "+mobileError);
		// The joined call is cast to OutgoingCallInterface, so a joined call object of another
		// type throws ClassCastException.
		establishCallFailed((OutgoingCallInterface)callInterface, mobileError);
	}

	@Override
	public void joinSucceeded(CallInterface callInterface) {
		KandyLog.logDebug("SpidrCallCoreService", "joinSucceeded: callInterface: "+callInterface+", and callID:"+callInterface.getCallId());
		establishCallSucceeded((OutgoingCallInterface)callInterface);
	}

	@Override
	public void mediaAttributesChanged(CallInterface callInterface,
			MediaAttributes mediaAttributes) {
		String logStr = "";
		if(mediaAttributes!=null){
			logStr = String.format("mediaAttributesChanged::  LocalVideoAspectRatio: %f RemoteVideoAspectRatio: %f "
					+ "LocalAudio: %s LocalVideo: %s RemoteVideo: %s",
					mediaAttributes.getLocalVideoAspectRatio(), mediaAttributes.getRemoteVideoAspectRatio(),
					mediaAttributes.getLocalAudio(), mediaAttributes.getLocalVideo(), mediaAttributes.getRemoteVideo());

			KandyLog.logDebug("SpidrCallCoreService", logStr);
		}

		ReportingCall activeReportingCall = (ReportingCall) getCallByCallId(callInterface.getId());
		if (activeReportingCall != null) {

			JSONObject clientInfo = new JSONObject();
			try {
				clientInfo.put("localAudio", mediaAttributes.getLocalAudio());
				clientInfo.put("localVideo", mediaAttributes.getLocalVideo());
				clientInfo.put("remoteVideo", mediaAttributes.getRemoteVideo());
				clientInfo.put("remoteVideoAspectRatio", mediaAttributes.getRemoteVideoAspectRatio());
				clientInfo.put("localVideoAspectRatio", mediaAttributes.getLocalVideoAspectRatio());

			} catch (JSONException e) {
				e.printStackTrace();
			}

			activeReportingCall.reportCallEvent(ClientAction.MEDIA_ATTRIBUTES_CHANGED, clientInfo);
			SpidrCall activeCall = (SpidrCall) activeReportingCall.getCall();
			if (activeCall != null) {

				activeCall.setRecording(activeCall.isEstablished() || activeCall.isLocalVideoOn() || activeCall.isOutgoing());
				super.onVideoStateChanged(activeCall, activeCall.isLocalVideoOn(),activeCall.isOutgoing());
			}
		} else {
			KandyLog.logWarn("SpidrCallCoreService", "mediaStatusChanged:  call was disposed");
		}
	}

	@Override
	public void muteCallFailed(CallInterface callInterface, MobileError mobileError) {
		KandyLog.logError("SpidrCallCoreService", "muteCallFailed: callInterface: "+callInterface+ " error: "+mobileError);	
		ReportingCall activeReportingCall = (ReportingCall) getCallBySessionId(callInterface.getCallId());
		if (activeReportingCall != null) {
			final SpidrCall activeCall = (SpidrCall) activeReportingCall.getCall();
			if (activeCall != null) {
				activeCall.setState(SpidrCallStateWrapper.toApiCallState(callInterface.getCallState().getType()));
				activeCall.muteCallFailed(callInterface, mobileError);
			}
			activeReportingCall.reportCallState(ClientAction.MUTE_FAIL);
		} else {
			KandyLog.logWarn("SpidrCallCoreService", "muteCallFailed:  call was disposed");
		}
		SpidrRegistrationCore.getInstance().onInternalError(mobileError);
	}

	@Override
	public void muteCallSucceed(CallInterface callInterface) {
		KandyLog.logDebug("SpidrCallCoreService", "muteCallSucceed: callInterface: "+callInterface);
		ReportingCall activeReportingCall = (ReportingCall) getCallBySessionId(callInterface.getCallId());
		if (activeReportingCall != null) {
			final SpidrCall activeCall = (SpidrCall) activeReportingCall.getCall();
			if (activeCall != null) {
				activeCall.setState(SpidrCallStateWrapper.toApiCallState(callInterface.getCallState().getType()));
				activeCall.muteCallSucceed(callInterface);
			}
			activeReportingCall.reportCallState(ClientAction.MUTE_SUCCESS);
		} else {
			KandyLog.logWarn("SpidrCallCoreService", "muteCallSucceed:  call was disposed");
		}
	}

	@Override
	public void notifyCallProgressChange(CallInterface callInterface) {
		KandyLog.logDebug("SpidrCallCoreService", "notifyCallProgressChange: callInterface: "+callInterface);
		ReportingCall activeReportingCall = (ReportingCall) getCallBySessionId(callInterface.getCallId());
		if (activeReportingCall != null) {
			final SpidrCall activeCall = (SpidrCall) activeReportingCall.getCall();
			if (activeCall != null) {
				activeCall.setState(SpidrCallStateWrapper.toApiCallState(callInterface.getCallState().getType()));
			}
		} else {
			KandyLog.logWarn("SpidrCallCoreService", "notifyCallProgressChange:  call was disposed");
		}
	}

	@Override
	public void onMediaStateChanged(Call call,MediaState mediaState) {
		KandyLog.logDebug("SpidrCallCoreService", "onMediaStateChanged:  state: " + mediaState+" call: "+call.getCallId());
		super.onMediaStateChanged(call, mediaState);
	}

	@Override
	public void rejectCallFailed(IncomingCallInterface incomingCallInterface,
			MobileError mobileError) {
		KandyLog.logError("SpidrCallCoreService", "rejectCallFailed: incomingCallInterface: "+incomingCallInterface+ " error: "+mobileError);
		SpidrRegistrationCore.getInstance().onInternalError(mobileError);
	}

	@Override
	public void rejectCallSuccedded(IncomingCallInterface incomingCallInterface) {
		KandyLog.logDebug("SpidrCallCoreService", "rejectCallSuccedded: incomingCallInterface: "+incomingCallInterface);
	}

	@Override
	public void ringingFeedbackFailed(IncomingCallInterface incomingCallInterface, MobileError mobileError) {	
		KandyLog.logError("SpidrCallCoreService", "ringingFeedbackFailed: callInterface: "+incomingCallInterface+ " error: "+mobileError);
		ReportingCall activeReportingCall = (ReportingCall) getCallBySessionId(incomingCallInterface.getCallId());	
		if(activeReportingCall!=null) {
			final SpidrCall mActiveCall = (SpidrCall) activeReportingCall.getCall();
			if(mActiveCall!=null) {
				mActiveCall.ringingFeedbackFailed(incomingCallInterface, mobileError);
			}
		} else {
			KandyLog.logWarn("SpidrCallCoreService", "ringingFeedbackFailed:  call was disposed");
		}
		SpidrRegistrationCore.getInstance().onInternalError(mobileError);	
	}

	@Override
	public void ringingFeedbackSucceeded(IncomingCallInterface incomingCallInterface) {
		KandyLog.logDebug("SpidrCallCoreService", "ringingFeedbackSucceeded: incomingCallInterface: "+incomingCallInterface);
		ReportingCall activeReportingCall = (ReportingCall) getCallBySessionId(incomingCallInterface.getCallId());	
		if(activeReportingCall!=null) {
			final SpidrCall mActiveCall = (SpidrCall) activeReportingCall.getCall();
			if(mActiveCall!=null) {
				mActiveCall.ringingFeedbackSucceeded(incomingCallInterface);
			}
		} else {
			KandyLog.logWarn("SpidrCallCoreService", "ringingFeedbackSucceeded:  call was disposed");
		}
	}

	@Override
	public void sendCustomParametersFail(CallInterface callInterface,
			MobileError mobileError) {
	}

	@Override
	public void sendCustomParametersSuccess(CallInterface callInterface) {
	}

	@Override
	public void transferCallFailed(CallInterface callInterface, MobileError mobileError) {
		KandyLog.logError("SpidrCallCoreService", "transferCallFailed: callInterface: "+callInterface+ " error: "+mobileError);
		ReportingCall activeReportingCall = (ReportingCall) getCallBySessionId(callInterface.getCallId());
		if (activeReportingCall != null) {
			final SpidrCall activeCall = (SpidrCall) activeReportingCall.getCall();
			activeCall.transferCallFailed(callInterface, mobileError);
			activeReportingCall.reportCallState(ClientAction.TRANSFER_CALL_FAIL);
		} else {
			KandyLog.logWarn("SpidrCallCoreService", "transferCallFailed:  call was disposed");
		}
		SpidrRegistrationCore.getInstance().onInternalError(mobileError);
	}

	@Override
	public void transferCallSucceed(CallInterface callInterface) {
		KandyLog.logDebug("SpidrCallCoreService", "transferCallSucceed: callInterface: "+callInterface);
		ReportingCall activeReportingCall = (ReportingCall) getCallBySessionId(callInterface.getCallId());
		if (activeReportingCall != null) {
			final SpidrCall activeCall = (SpidrCall) activeReportingCall.getCall();
			activeCall.transferCallSucceed(callInterface);
			activeReportingCall.reportCallState(ClientAction.TRANSFER_CALL_SUCCESS);
		} else {
			KandyLog.logWarn("SpidrCallCoreService", "transferCallSucceed:  call was disposed");
		}
	}

	@Override
	public void unHoldCallFailed(CallInterface callInterface, MobileError mobileError) {
		KandyLog.logError("SpidrCallCoreService", "unHoldCallFailed: callInterface: "+callInterface+ " error: "+mobileError);
		ReportingCall activeReportingCall = (ReportingCall) getCallBySessionId(callInterface.getCallId());
		if (activeReportingCall != null) {
			final SpidrCall activeCall = (SpidrCall) activeReportingCall.getCall();
			activeReportingCall.reportCallState(ClientAction.UNHOLD_CALL_FAIL);
			if (activeCall != null) {
				activeCall.setState(SpidrCallStateWrapper.toApiCallState(callInterface.getCallState().getType()));
				activeCall.unHoldCallFailed(callInterface, mobileError);
			}
		} else {
			KandyLog.logWarn("SpidrCallCoreService", "unHoldCallFailed:  call was disposed");
		}
		SpidrRegistrationCore.getInstance().onInternalError(mobileError);
	}

	@Override
	public void unHoldCallSucceed(CallInterface callInterface) {
		KandyLog.logDebug("SpidrCallCoreService", "unHoldCallSucceed: callInterface: "+callInterface);
		ReportingCall activeReportingCall = (ReportingCall) getCallBySessionId(callInterface.getCallId());
		if (activeReportingCall != null) {
			final SpidrCall activeCall = (SpidrCall) activeReportingCall.getCall();
			activeReportingCall.reportCallState(ClientAction.UNHOLD_CALL_SUCCESS);
			if (activeCall != null) {
				activeCall.setState(SpidrCallStateWrapper.toApiCallState(callInterface.getCallState().getType()));
				activeCall.unHoldCallSucceed(callInterface);
			}
		} else {
			KandyLog.logWarn("SpidrCallCoreService", "unHoldCallSucceed:  call was disposed");
		}
	}

	@Override
	public void unMuteCallFailed(CallInterface callInterface, MobileError mobileError) {
		KandyLog.logError("SpidrCallCoreService", "unMuteCallFailed: callInterface: "+callInterface+ " error: "+mobileError);
		ReportingCall activeReportingCall = (ReportingCall) getCallBySessionId(callInterface.getCallId());
		if (activeReportingCall != null) {
			final SpidrCall activeCall = (SpidrCall) activeReportingCall.getCall();
			if (activeCall != null) {
				activeCall.setState(SpidrCallStateWrapper.toApiCallState(callInterface.getCallState().getType()));
				activeCall.unMuteCallFailed(callInterface, mobileError);
			}
			activeReportingCall.reportCallState(ClientAction.UNMUTE_FAIL);
		} else {
			KandyLog.logWarn("SpidrCallCoreService", "unMuteCallFailed:  call was disposed");
		}
		SpidrRegistrationCore.getInstance().onInternalError(mobileError);
	}

	@Override
	public void unMuteCallSucceed(CallInterface callInterface) {
		KandyLog.logDebug("SpidrCallCoreService", "unMuteCallSucceed: callInterface: "+callInterface);
		ReportingCall activeReportingCall = (ReportingCall) getCallBySessionId(callInterface.getCallId());
		if (activeReportingCall != null) {
			final SpidrCall activeCall = (SpidrCall) activeReportingCall.getCall();
			if (activeCall != null) {
				activeCall.setState(SpidrCallStateWrapper.toApiCallState(callInterface.getCallState().getType()));
				activeCall.unMuteCallSucceed(callInterface);
			}
			activeReportingCall.reportCallState(ClientAction.UNMUTE_SUCCESS);
		} else {
			KandyLog.logWarn("SpidrCallCoreService", "unMuteCallSucceed:  call was disposed");
		}
	}

	@Override
	public void videoStartFailed(CallInterface callInterface, MobileError mobileError) {
		KandyLog.logError("SpidrCallCoreService", "videoStartFailed: callInterface: "+callInterface+ " error: "+mobileError);
		ReportingCall activeReportingCall = (ReportingCall) getCallBySessionId(callInterface.getCallId());
		if (activeReportingCall != null) {
			final SpidrCall activeCall = (SpidrCall) activeReportingCall.getCall();
			if (activeCall != null) {
				activeCall.setState(SpidrCallStateWrapper.toApiCallState(callInterface.getCallState().getType()));
				activeCall.videoStartFailed(callInterface, mobileError);
			}
			activeReportingCall.reportCallState(ClientAction.START_VIDEO_FAIL);
		} else {
			KandyLog.logWarn("SpidrCallCoreService", "videoStartFailed:  call was disposed");
		}
		SpidrRegistrationCore.getInstance().onInternalError(mobileError);
	}

	@Override
	public void videoStartSucceed(CallInterface callInterface) {
		KandyLog.logDebug("SpidrCallCoreService", "videoStartSucceed: callInterface: "+callInterface);
		ReportingCall activeReportingCall = (ReportingCall) getCallBySessionId(callInterface.getCallId());
		if (activeReportingCall != null) {
			final SpidrCall activeCall = (SpidrCall) activeReportingCall.getCall();
			if (activeCall != null) {
				activeCall.setState(SpidrCallStateWrapper.toApiCallState(callInterface.getCallState().getType()));
				activeCall.videoStartSucceed(callInterface);
			}
			activeReportingCall.reportCallState(ClientAction.START_VIDEO_SUCCESS);
		} else {
			KandyLog.logWarn("SpidrCallCoreService", "videoStartSucceed:  call was disposed");
		}
	}

	@Override
	public void videoStopFailed(CallInterface callInterface, MobileError mobileError) {	
		KandyLog.logError("SpidrCallCoreService", "videoStopFailed: callInterface: "+callInterface+ " error: "+mobileError);
		ReportingCall activeReportingCall = (ReportingCall) getCallBySessionId(callInterface.getCallId());
		if (activeReportingCall != null) {
			final SpidrCall activeCall = (SpidrCall) activeReportingCall.getCall();
			if (activeCall != null) {
				activeCall.setState(SpidrCallStateWrapper.toApiCallState(callInterface.getCallState().getType()));
				activeCall.videoStopFailed(callInterface, mobileError);
			}
			activeReportingCall.reportCallState(ClientAction.STOP_VIDEO_FAIL);
		} else {
			KandyLog.logWarn("SpidrCallCoreService", "videoStopFailed:  call was disposed");
		}
		SpidrRegistrationCore.getInstance().onInternalError(mobileError);
	}

	@Override
	public void videoStopSucceed(CallInterface callInterface) {	
		KandyLog.logDebug("SpidrCallCoreService", "videoStopSucceed: callInterface: "+callInterface);
		ReportingCall activeReportingCall = (ReportingCall) getCallBySessionId(callInterface.getCallId());
		if (activeReportingCall != null) {
			final SpidrCall activeCall = (SpidrCall) activeReportingCall.getCall();
			if (activeCall != null) {
				activeCall.setState(SpidrCallStateWrapper.toApiCallState(callInterface.getCallState().getType()));
				activeCall.videoStopSucceed(callInterface);
			}
			activeReportingCall.reportCallState(ClientAction.STOP_VIDEO_SUCCESS);
		} else {
			KandyLog.logWarn("SpidrCallCoreService", "videoStopSucceed:  call was disposed");
		}
	}

}
