/*
 * Builds the REST URLs for the anonymous call service and passes them to the RequestAdapter base
 * methods, which send the requests; this class only composes paths and query strings. Every URL
 * starts from getBaseRequestUrl, which joins the configured prefix, the base URL, the anonymous
 * path and Config.userName, and then appends the call service type name. Requests that act on an
 * existing session add /callSessions/ and the call id, and most requests end with the tokenrealm
 * query from Config.tokenRealm. Accept, reject, join, outgoing call, transfer and consultative
 * transfer are not handled for anonymous sessions: they only log an error and never call the
 * handler.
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

public class TokenBaseAnonymousCallRequestAdapter extends RequestAdapter {
	
	/**
	 * Path segment placed between the base URL and the user name; it ends with a slash, so
	 * Config.userName follows it directly.
	 */
	private static final String REST_SERVICE_BASE_ANONYMOUS = "/rest/version/1/anonymous/";
	
	private final String TAG = "SPiDRRegularRequestAdapter";
	
	/**
	 * Starts the query string, and the realm value follows the equals sign directly, so any
	 * parameter added later must be joined with '&'.
	 */
	private static final String TOKEN_REALM_REST_SERVICE_BASE = "?tokenrealm=";
	
	@Override
	public void sendAcceptCallRequest(IncomingCall call, String sdp, Map<String, String> customParameters,RestResponseHandler handler) {
		// The request is dropped and the handler is never invoked, so the caller gets neither
		// onFinish nor onFail.
		LogManager.log(Constants.LogLevel.ERROR, "sendAcceptCallRequest", "anonymous call does not supported on Anonymous");
	}
	
	@Override
	public void sendAnonymCallRequest(AnonymousCall call,String sdp, RestResponseHandler handler) {
		
		// A new anonymous call targets the service root rather than a session, e.g. prefix + base
		// + /rest/version/1/anonymous/ + user + type name + ?tokenrealm=realm; both tokens come
		// from the AnonymousCall.
		final String url = getBaseRequestUrl()+CallService.getServiceTypeName()+TOKEN_REALM_REST_SERVICE_BASE+Config.tokenRealm;
		sendAnonymCallRequest(url,call.getOriginatorToken(),call.getTerminatorToken(),sdp,handler);
	}
	
	@Override
	public void sendAuditCallRequest(Call call,RestResponseHandler handler) {
		// Session URL form shared by the audit, end, ICE, reject-update and update requests: base
		// + type name + /callSessions/<callId> + ?tokenrealm=<realm>.
		final String url = getBaseRequestUrl()+CallService.getServiceTypeName()+"/callSessions/"+call.getCallId()+TOKEN_REALM_REST_SERVICE_BASE+Config.tokenRealm;
		sendAuditCallRequest("callMeRequest", url, handler);
	}
	
	@Override
	public void sendConsultativeTransferRequest(Call call, CallInterface ci,RestResponseHandler handler) {
		LogManager.log(Constants.LogLevel.ERROR, "sendConsultativeTransferRequest", "anonymous call does not supported on Anonymous");
	}
	
	@Override
	public void sendCustomSIPHeadersRequest(String callId,Map<String, String> customSIPHeaders, RestResponseHandler handler) {
		
		// This URL ends at the call id and carries no tokenrealm query.
		final String url = getBaseRequestUrl()+CallService.getServiceTypeName()+"/callSessions/"+callId;
		sendCustomSIPHeadersRequest("sendCustomHeaders", url,customSIPHeaders, handler);	
	}
	
	@Override
	public void sendEndCallRequest(Call call, RestResponseHandler handler, String endReasonText) {
		
		String url = getBaseRequestUrl()+CallService.getServiceTypeName()+"/callSessions/"+call.getCallId()+TOKEN_REALM_REST_SERVICE_BASE+Config.tokenRealm;
		
		// With a null reason, the end request carries only the realm query.
		if(endReasonText != null)
		{	
			// The URL already carries a query string (tokenrealm), so append with '&'
			url += "&reasonText=" + URLEncoder.encode(endReasonText);
			// The 600-character limit is checked on the raw text, not on the encoded form; longer
			// text is still sent, and only a warning is logged.
			if(endReasonText.length() > 600)
			{
				LogManager.log(Constants.LogLevel.WARNING,TAG, "End call reason shouldn't be larger than 600 char. Spidr will ignore more than 600 char.");
			}
		}
		
		sendEndCallRequest(url, handler);
	}

	@Override
	protected String getBaseRequestUrl() {
		// Rebuilt on every call, so changes to the Config values take effect on the next request.
		return Config.getUrlPrefix() + Config.getBaseUrl()+REST_SERVICE_BASE_ANONYMOUS+Config.userName;
	}
	
	@Override
	public void sendICECandidateUpdateRequest(String callId, ArrayList<JSONObject> candidates, RestResponseHandler handler) {
		
		final String url = getBaseRequestUrl()+CallService.getServiceTypeName()+"/callSessions/"+callId+TOKEN_REALM_REST_SERVICE_BASE+Config.tokenRealm;
		
			
		sendICECandidateUpdateRequest("updateIceCandidate", url,candidates, handler);
	}
	
	
	@Override
	public void sendJoinCallRequest(ThreeWayCall call,String sdp, Map<String, String> customParameters, RestResponseHandler handler) {
		LogManager.log(Constants.LogLevel.ERROR, "sendJoinCallRequest", "anonymous call does not supported on Anonymous");
	}
	
	@Override
	public void sendOutGoingCallRequest(OutgoingCall call, String sdp, Map<String, String> customParameters, RestResponseHandler handler) {
		LogManager.log(Constants.LogLevel.ERROR, "sendOutGoingCallRequest", "anonymous call does not supported on Anonymous");
	}
	
	@Override
	public void sendRejectCallRequest(IncomingCall call,RestResponseHandler handler) {
		LogManager.log(Constants.LogLevel.ERROR, "sendRejectCallRequest", "anonymous call does not supported on Anonymous");	
	}
	
	@Override
	public void sendRejectCallUpdateRequest(Call call, String sdp,RestResponseHandler handler) {
		// A rejected update sends only the SDP, with no custom parameters.
		String url = getBaseRequestUrl()+CallService.getServiceTypeName()+"/callSessions/"+call.getCallId()+TOKEN_REALM_REST_SERVICE_BASE+Config.tokenRealm;
		sendRejectCallUpdateRequest(url, sdp, handler);
	}

	@Override
	public void sendRespondCallUpdateRequest(Call call, String sdp,RestResponseHandler handler) {
		
		final String url = getBaseRequestUrl()+CallService.getServiceTypeName()+"/callSessions/"+call.getCallId()+TOKEN_REALM_REST_SERVICE_BASE+Config.tokenRealm;
		
		// The custom parameters come from the call object, not from the method arguments.
		Map<String, String> customParameters = call.getCustomParameters();
		
		// respondCallUpdate and startCallUpdate use the same URL and the same base method; only
		// the first argument differs.
		this.sendCallUpdateRequest("respondCallUpdate", url, sdp, customParameters, handler);
	}

	@Override
	public void sendRingingFeedbackRequest(IncomingCall call,RestResponseHandler handler) {
		// Like the custom-header URL, this one ends at the call id and has no tokenrealm query.
		final String url = getBaseRequestUrl()+CallService.getServiceTypeName()+"/callSessions/"+call.getCallId();
		this.sendRingingFeedbackRequest(url, handler);
	}

	@Override
	public void sendStartCallUpdateRequest(Call call, String sdp,RestResponseHandler handler) {
		final String url = getBaseRequestUrl()+CallService.getServiceTypeName()+"/callSessions/"+call.getCallId()+TOKEN_REALM_REST_SERVICE_BASE+Config.tokenRealm;
		
		Map<String, String> customParameters = call.getCustomParameters();
    	
		this.sendCallUpdateRequest("startCallUpdate", url, sdp, customParameters, handler);
	}
	
	@Override
	public void sendTransferRequest(Call call, String destToken,
			RestResponseHandler handler) {
		LogManager.log(Constants.LogLevel.ERROR, "sendTransferRequest", "anonymous call does not supported on Anonymous");
	}
}
