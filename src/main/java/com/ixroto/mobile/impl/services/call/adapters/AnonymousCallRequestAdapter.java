/*
 * Builds REST URLs for call requests under anonymous login and passes each one to an inherited
 * send helper of RequestAdapter. Every URL starts from getBaseRequestUrl, which joins the
 * configured prefix, the base URL, the anonymous REST root and Config.userName. Per-session
 * requests then add the CallService type name, "/callSessions/" and the call or session id.
 * Outgoing call, accept, reject, transfer, consultative transfer and join requests only log an
 * error and do not call their handler, while new sessions go through sendAnonymCallRequest.
 */
package com.ixroto.mobile.impl.services.call.adapters;

import com.ixroto.mobile.api.services.call.CallInterface;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.impl.services.call.AnonymousCall;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.CallService;
import com.ixroto.mobile.impl.services.call.IncomingCall;
import com.ixroto.mobile.impl.services.call.OutgoingCall;
import com.ixroto.mobile.impl.services.call.ThreeWayCall;
import com.ixroto.mobile.impl.utilities.Config;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements RequestAdapter to formulate request URL for anonymous requests. 
 * 
 * Requests that are not supported for anonymous calls only log an error.
 */
public class AnonymousCallRequestAdapter extends RequestAdapter {

	
	/**
	 * Root Component of service URL.
	 */
	private static final String REST_SERVICE_BASE_ANONYMOUS = "/rest/version/1/anonymous/";
	
	private static final String REST_SERVICE_BASE = "/rest/version/1/user/";
	
	private final String TAG = "SPiDRRegularRequestAdapter";
	
	/**
	 * @return Uses Config class to return the base request format for anonymous request.
	 * Here, the service base includes the appropriate version number to the REST URL.
	 */
	@Override
	protected String getBaseRequestUrl() {
		/*
		 * Make use of statics to get all the information as a string
		 */
		StringBuilder builder = new StringBuilder();

		// Example: with prefix P, base URL H and userName u, the result is P + H +
		// "/rest/version/1/anonymous/u". No separator is added between the prefix and the base
		// URL, so the Config values must supply any that is needed.
		builder.append(Config.getUrlPrefix());
		builder.append(Config.getBaseUrl());	
        builder.append(REST_SERVICE_BASE_ANONYMOUS);
		builder.append(Config.userName);
		
        return builder.toString();
	}
	
	@Override
	public void sendEndCallRequest(final Call call, final RestResponseHandler handler, String reason) {
		/*
		 * First get the base part of the URI, as it is going to be the same for either End-Call, OutgoingCall or
		 * RespondCallUpdate
		 */
		String serviceURI = getBaseRequestUrl() + CallService.getServiceTypeName() + "/callSessions/" + call.getCallId();
		
		/*
		 * If reason is not null, it must be added to the end-end-call rest call.
		 */
		if (reason != null) {
			// A query is added only for a non-null reason. After URL encoding, the reason "user
			// left" becomes "?reasonText=user+left", so spaces and reserved characters in the
			// reason cannot break the URL.
			final StringBuilder endCallSB = new StringBuilder(serviceURI);
			endCallSB.append("?reasonText=").append(URLEncoder.encode(reason));
			serviceURI = endCallSB.toString();
			
			// The length check only logs a warning, and the full encoded reason is still sent.
			if (reason.length() > 600) {
				LogManager.log(Constants.LogLevel.WARNING, TAG, 
						"End call reason shouldn't be larger than 600 char. " +
						"Spidr will ignore more than 600 char.");
			}
		}
		
		sendEndCallRequest(serviceURI, handler);
	}	
	
	@Override
	public void sendOutGoingCallRequest(final OutgoingCall call, final String remoteSdp, final Map<String, String> callerDetails, final RestResponseHandler handler) {
		
	    // Not supported for anonymous calls: the handler is not invoked, so this method produces
	    // no response callback.
	    LogManager.log(Constants.LogLevel.ERROR, "sendOutGoingCallRequest", "anonymous call does not supported on Anonymous");
		
	}

	@Override
	public void sendRingingFeedbackRequest(IncomingCall call, RestResponseHandler handler) {
		
		// Ringing feedback, end call, call updates, audit and ICE updates all address this same
		// per-session URL. They differ only in the helper called or the request name passed to it.
		final String serviceURI  = getBaseRequestUrl() + CallService.getServiceTypeName() + "/callSessions/" + call.getCallId();
		sendRingingFeedbackRequest(serviceURI, handler);
	}

	@Override
	public void sendAcceptCallRequest(final IncomingCall call, final String remoteSdp, final Map<String, String> callerDetails, final RestResponseHandler handler) {
		
	    LogManager.log(Constants.LogLevel.ERROR, "sendAcceptCallRequest", "anonymous call does not supported on Anonymous");
		
	}

	@Override
	public void sendRejectCallRequest(final IncomingCall call, final RestResponseHandler handler) {
	    LogManager.log(Constants.LogLevel.ERROR, "sendRejectCallRequest", "anonymous call does not supported on Anonymous");
    }
	
	@Override
	public void sendRespondCallUpdateRequest(final Call call, final String localSdp, final RestResponseHandler handler) {

		final String requestURL = getBaseRequestUrl() + CallService.getServiceTypeName() + "/callSessions/" + call.getCallId();
		
		// The custom parameters come from the call itself, unlike sendCustomSIPHeadersRequest,
		// which receives its map from the caller.
		final Map<String, String> customParamsMap =  call.getCustomParameters();
		
		sendCallUpdateRequest("respondCallUpdate", requestURL, localSdp, customParamsMap, handler);
	}

	@Override
	public void sendRejectCallUpdateRequest(final Call call, final String reason, final RestResponseHandler handler) {
		
		final String requestURL = getBaseRequestUrl() + CallService.getServiceTypeName() + "/callSessions/" + call.getCallId();

		sendRejectCallUpdateRequest(requestURL, reason, handler);
	}

	@Override
	public void sendStartCallUpdateRequest(Call call, String localSdp, RestResponseHandler handler) {
		
		final String requestURL = getBaseRequestUrl() + CallService.getServiceTypeName() + "/callSessions/" + call.getCallId();
		
		final Map<String, String> customParamsMap =  call.getCustomParameters();
		
		// respondCallUpdate and startCallUpdate share the URL and the parameter source, and differ
		// only in the request name passed to sendCallUpdateRequest.
		sendCallUpdateRequest("startCallUpdate", requestURL, localSdp, customParamsMap, handler);
	}

	@Override
	public void sendICECandidateUpdateRequest(String sessionId, ArrayList<JSONObject> candidates, RestResponseHandler handler) {
		
		// The URL is keyed by the session id string rather than by a Call, so IceCandidateSender
		// can address the session with the only id it holds. Each request carries the whole batch.
		final String requestURL = getBaseRequestUrl() + CallService.getServiceTypeName() + "/callSessions/" + sessionId;
		
		sendICECandidateUpdateRequest("updateIceCandidate", requestURL, candidates, handler);
	}	

	@Override
	public void sendAuditCallRequest(Call call, RestResponseHandler handler) {
		
		final String callMeResponse = "callMeRequest";
		final String requestURL = getBaseRequestUrl() + CallService.getServiceTypeName() + "/callSessions/" + call.getCallId();
		
		sendAuditCallRequest(callMeResponse,  requestURL, handler);
	}

	@Override
	public void sendTransferRequest(final Call call, final String targetUser, final RestResponseHandler handler) {
	    LogManager.log(Constants.LogLevel.ERROR, "sendTransferRequest", "anonymous call does not supported on Anonymous");
	}

	@Override
	public void sendConsultativeTransferRequest(final Call call, final CallInterface transferTarget, final RestResponseHandler handler) {
	    LogManager.log(Constants.LogLevel.ERROR, "sendConsultativeTransferRequest", "anonymous call does not supported on Anonymous");
	}
	
	@Override
	public void sendJoinCallRequest(final ThreeWayCall call, final String localSdp, final Map<String, String> customParams, final RestResponseHandler handler) {
	    LogManager.log(Constants.LogLevel.ERROR, "sendJoinCallRequest", "anonymous call does not supported on Anonymous");
	}
	
	@Override
	public void sendCustomSIPHeadersRequest(String sessionId, Map<String, String> customParams, RestResponseHandler handler) {
		   // Like the ICE update, this request is addressed by session id and carries the
		   // parameter map passed in by the caller.
		   final String requestURL = getBaseRequestUrl() + CallService.getServiceTypeName() + "/callSessions/" + sessionId;
		   
		   sendCustomSIPHeadersRequest("sendCustomHeaders", requestURL, customParams, handler);

	}
	
	@Override
	public void sendAnonymCallRequest(AnonymousCall anonymousCall, String sdp, RestResponseHandler handler) {
		// No session exists yet, so the URL ends at the service type name, without
		// "/callSessions/" or an id.
		final String serviceURI  = getBaseRequestUrl() + CallService.getServiceTypeName();
		
		// Example: caller name "Guest" and originator o give "Guest<sip:o>", and terminator t
		// gives the target "sip:t". No space is inserted before "<".
		final String callerMediaAddress = anonymousCall.getCallerName() + "<" + "sip:" + anonymousCall.getOriginatorAddress() + ">" ;
		final String targetAddress = "sip:" + anonymousCall.getTerminatorAddress();
		
		sendAnonymCallRequest(serviceURI, callerMediaAddress, targetAddress, sdp, handler);
	}
}
