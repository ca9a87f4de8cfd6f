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
 * SPiDRAdapter class implement specific request for the SPiDR login type calls.
 */
public class SPiDRRegularRequestAdapter extends RequestAdapter {

	private final String TAG = "SPiDRRegularRequestAdapter";
	private static final String REST_SERVICE_BASE = "/rest/version/1/user/";
	private static final String REST_SERVICE_BASE_ANONYMOUS = "/rest/version/1/anonymous/";

	/**
	 * get the common baseURL String for the SPiDR REST call.
	 * @return the string value of the baseURL.
	 */
	@Override
	protected String getBaseRequestUrl() {
		// Every user URL starts here. The prefix, base URL and REST_SERVICE_BASE are joined with
		// no separator added, then userName is appended unencoded. For example, user "user1" gives
		// prefix + base + "/rest/version/1/user/user1". The Config values are read on every call.
		return Config.getUrlPrefix() + Config.getBaseUrl() + REST_SERVICE_BASE + Config.userName;
	}

	/**
	 * Send accept call for the Incoming Restful call.
	 *
	 * @param incomingCall          Incoming Restful Call Objiect.
	 * @param sdp                   SDP Answer to be posted.
	 * @param customParameters      custom parameters.
	 * @param restResponseHandler   Response Handler
	 */
	@Override
	public void sendAcceptCallRequest(IncomingCall incomingCall, String sdp, Map<String, String> customParameters, RestResponseHandler restResponseHandler) {
		// Most requests here use the per-session URL: base + service type name + "/callSessions/"
		// + call ID.
		sendAcceptCallRequest(getBaseRequestUrl() + CallService.getServiceTypeName() + "/callSessions/" + incomingCall.getCallId()
				, incomingCall, sdp, customParameters, restResponseHandler);
	}

	/**
	 * SPiDR does not support anonymous type call, so this request does nothing.
	 *
	 * @param anonymousCall            The call object.
	 * @param sdp                   The SDP to be posted.
	 * @param restResponseHandler   The response Handler.
	 */
	@Override
	public void sendAnonymCallRequest(AnonymousCall anonymousCall, String sdp, RestResponseHandler restResponseHandler) {
		// This returns without sending anything and without calling the handler, so a caller
		// waiting on the handler never gets a response.
		return;
	}

	/**
	 * Post the audit once a call is established.
	 *
	 * @param call                  The call object.
	 * @param restResponseHandler   The response Handler.
	 */
	@Override
	public void sendAuditCallRequest(Call call, RestResponseHandler restResponseHandler) {
		// The callControlRequest wrapper matches the non-anonymous branch of
		// sendCallUpdateRequest.
		sendAuditCallRequest("callControlRequest", getBaseRequestUrl() + CallService.getServiceTypeName() + "/callSessions/" + call.getCallId()
				, restResponseHandler);
	}

	/**
	 * SPiDR implementation for consultative transfer .
	 *
	 * @param call                  The call object.
	 * @param ci                    Interface as this transfer can be called for both active and held SIP INVTE call.
	 * @param restResponseHandler   The response Handler.
	 */
	@Override
	public void sendConsultativeTransferRequest(Call call, CallInterface ci, RestResponseHandler restResponseHandler) {

		sendConsultativeTransferRequest(getBaseRequestUrl() + CallService.getServiceTypeName()
				+ "/callSessions/" + call.getCallId(), ci, restResponseHandler);
	}

	/**
	 * Send custom headers during the On going Rest Call.
	 *
	 * @param callId                The update cal ID.
	 * @param customParameters      The custom header parameters.
	 * @param restResponseHandler   The response handler.
	 */
	@Override
	public void sendCustomSIPHeadersRequest(String callId, Map<String, String> customParameters, RestResponseHandler restResponseHandler) {
		sendCustomSIPHeadersRequest("sendCustomHeaders", getBaseRequestUrl() +
						CallService.getServiceTypeName() +
						"/callSessions/" + callId,
				customParameters, restResponseHandler);
	}

	/**
	 * Send the call end request for the call.
	 *
	 * @param call                  The call object.
	 * @param restResponseHandler   The response handler.
	 * @param reason				The reason text for the End call reason text.
	 */
	@Override
	public void sendEndCallRequest(Call call, RestResponseHandler restResponseHandler, String reason) {
		String url = getBaseRequestUrl() + CallService.getServiceTypeName() + "/callSessions/" + call.getCallId();

		if (reason != null) {
			// The reason goes into the query string form-encoded, so "busy now" becomes
			// "?reasonText=busy+now". The length check below counts the raw text, not the encoded
			// form, and only logs. Longer text is still sent in full.
			url += "?reasonText=" + URLEncoder.encode(reason);
			if (reason.length() > 600) {
				LogManager.log(Constants.LogLevel.WARNING, TAG, "End call reason shouldn't be larger than 600 char. Spidr will ignore more than 600 char.");
			}
		}

		sendEndCallRequest(url, restResponseHandler);
	}

	/**
	 * Local ICE candidates to the server.
	 *
	 * @param callId                The call ID.
	 * @param iceCandidates         The array for the local ice candidate analyse.
	 * @param restResponseHandler   The rest response handler.
	 */
	@Override
	public void sendICECandidateUpdateRequest(String callId, ArrayList<JSONObject> iceCandidates, RestResponseHandler restResponseHandler) {
		sendICECandidateUpdateRequest("updateIceCandidate", getBaseRequestUrl() +
						CallService.getServiceTypeName() +
						"/callSessions/" + callId, iceCandidates,
				restResponseHandler);
	}

	/**
	 * perform the join REST call required for conference.
	 *
	 * @param threeWayCall          The threeWay Call object.
	 * @param sdp                   Theupdated sdp response.
	 * @param customParameters      customParameters
	 * @param restResponseHandler   The response handler
	 */
	@Override
	public void sendJoinCallRequest(ThreeWayCall threeWayCall, String sdp, Map<String, String> customParameters, RestResponseHandler restResponseHandler) {
		// Join and outgoing calls post to the service collection URL without a session ID, because
		// they create a session.
		sendJoinCallRequest(getBaseRequestUrl() + CallService.getServiceTypeName(),
				threeWayCall, sdp, customParameters, restResponseHandler);
	}

	/**
	 * send the outgoing call request for SPiDR.
	 *
	 * @param outgoingCall          The outgoing call object.
	 * @param sdp                   The sdp offer.
	 * @param customParameters      The customParameters
	 * @param restResponseHandler   The response handler
	 */
	@Override
	public void sendOutGoingCallRequest(OutgoingCall outgoingCall, String sdp, Map<String, String> customParameters, RestResponseHandler restResponseHandler) {
		sendOutGoingCallRequest(getBaseRequestUrl() + CallService.getServiceTypeName(), outgoingCall, sdp,
				customParameters, restResponseHandler);
	}

	/**
	 * reject the Incoming call.
	 *
	 * @param call                  The call object.
	 * @param restResponseHandler   The response handler.
	 */
	@Override
	public void sendRejectCallRequest(IncomingCall call, RestResponseHandler restResponseHandler) {
		// Reject goes to the user-level calldisposition resource, with no service type name or
		// session ID. The call ID travels in the body instead.
		sendRejectCallRequest(getBaseRequestUrl() + "/calldisposition", call, restResponseHandler);
	}

	/**
	 * reject call Update Request.
	 *
	 * @param call                  The call object.
	 * @param sdp                   The sdp information.
	 * @param restResponseHandler   The response handler.
	 */
	@Override
	public void sendRejectCallUpdateRequest(Call call, String sdp, RestResponseHandler restResponseHandler) {
		sendRejectCallUpdateRequest(getBaseRequestUrl() + CallService.getServiceTypeName() + "/callSessions/" + call.getCallId(), sdp,
				restResponseHandler);
	}

	/**
	 * send Respond call Update REST Call
	 *
	 * @param call                  The call object.
	 * @param sdp                   The String sdp information.
	 * @param restResponseHandler   The response handler
	 */
	@Override
	public void sendRespondCallUpdateRequest(Call call, String sdp, RestResponseHandler restResponseHandler) {
		// Both call update requests send the custom parameters stored on the call, not values
		// passed in by the caller.
		sendCallUpdateRequest("respondCallUpdate", getBaseRequestUrl() +
						CallService.getServiceTypeName() +
						"/callSessions/" + call.getCallId(),
				sdp, call.getCustomParameters(), restResponseHandler);
	}

	/**
	 * send the RingingFeedback REST request for SPiDR.
	 *
	 * @param incomingCall          The incoming call object.
	 * @param restResponseHandler   The response handler.
	 */
	@Override
	public void sendRingingFeedbackRequest(IncomingCall incomingCall, RestResponseHandler restResponseHandler) {
		sendRingingFeedbackRequest(getBaseRequestUrl() +
				CallService.getServiceTypeName() +
				"/callSessions/" + incomingCall.getCallId(), restResponseHandler);
	}

	/**
	 * send the start call update for REST SPiDR
	 *
	 * @param call					The call object.
	 * @param sdp                   The sdp to be sent against REST
	 * @param restResponseHandler   The response Handler
	 */
	@Override
	public void sendStartCallUpdateRequest(Call call, String sdp, RestResponseHandler restResponseHandler) {
		// This uses the same URL and wrapper as respondCallUpdate; only the type string differs.
		sendCallUpdateRequest("startCallUpdate", getBaseRequestUrl() +
						CallService.getServiceTypeName() +
						"/callSessions/" + call.getCallId(),
				sdp, call.getCustomParameters(), restResponseHandler);
	}

	/**
	 * Send transfer call Rest request for SPiDR
	 *
	 * @param call                  The call object.
	 * @param target				The address the call is transferred to.
	 * @param restResponseHandler   The response handler
	 */
	@Override
	public void sendTransferRequest(Call call, String target, RestResponseHandler restResponseHandler) {
		sendTransferRequest(getBaseRequestUrl() +
						CallService.getServiceTypeName() +
						"/callSessions/" + call.getCallId(),
				target, restResponseHandler);
	}
}
