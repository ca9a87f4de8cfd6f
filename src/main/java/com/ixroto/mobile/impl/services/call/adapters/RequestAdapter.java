package com.ixroto.mobile.impl.services.call.adapters;

import com.ixroto.mobile.api.services.call.CallInterface;
import com.ixroto.mobile.api.utilities.Configuration;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.api.utilities.exception.MobileException;
import com.ixroto.mobile.core.restmanager.RestDeleteRequest;
import com.ixroto.mobile.core.restmanager.RestManager;
import com.ixroto.mobile.core.restmanager.RestPostRequest;
import com.ixroto.mobile.core.restmanager.RestPutRequest;
import com.ixroto.mobile.core.restmanager.RestRequestFactory;
import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.impl.services.call.AnonymousCall;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.IncomingCall;
import com.ixroto.mobile.impl.services.call.OutgoingCall;
import com.ixroto.mobile.impl.services.call.ThreeWayCall;
import com.ixroto.mobile.impl.utilities.Config;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Abstract class defining all the requests sent to server for all the Call service API.
 */
public abstract class RequestAdapter {

	/**
	 * Abstract method to be implemented in each implementation class to get the baseURL for the request.
	 *
	 * @return String value of baseURL
	 */
	protected abstract String getBaseRequestUrl();

	/**
	 * Send the accept call request for an incoming call.
	 *
	 * @param call                  The Incoming Call object.
	 * @param sdp                   SDP Answer.
	 * @param customParameters      The customParameters.
	 * @param restResponseHandler   The response handler.
	 */
	public abstract void sendAcceptCallRequest(IncomingCall call, String sdp, Map<String, String> customParameters,
	                                           RestResponseHandler restResponseHandler);

	/**
	 * Common REST request for the accept call request.
	 *
	 * @param url               The url to call.
	 * @param call              The Incoming Call object.
	 * @param sdp               SDP Answer.
	 * @param customParameters  The customParameters.
	 * @param restResponseHandler The response handler.
	 */
	protected void sendAcceptCallRequest(String url, IncomingCall call, String sdp,
	                                     Map<String, String> customParameters,
	                                     RestResponseHandler restResponseHandler) {

		// Answering is a PUT on the existing call session, unlike call start and join, which POST.
		// Each helper below catches any exception thrown while building or queuing its request and
		// passes it to the handler's onFail, so restResponseHandler must not be null.
		RestPutRequest request;
		try {
			JSONObject rootObject = new JSONObject();
			JSONObject callControlRequest = new JSONObject();

			callControlRequest.put("sdp", sdp);
			callControlRequest.put("type", "callAnswer");

			// A null map leaves out the customParameters key entirely, and an empty map sends an
			// empty array. Each entry becomes a {name, value} object in the map's iteration order,
			// so a HashMap gives no fixed order.
			if (customParameters != null) {
				JSONArray parametersJSONArray = new JSONArray();

				for (String name : customParameters.keySet()) {
					JSONObject parameter = new JSONObject();
					parameter.put("name", name);
					parameter.put("value", customParameters.get(name));
					parametersJSONArray.put(parameter);
				}

				callControlRequest.put("customParameters", parametersJSONArray);
			}

			rootObject.put("callControlRequest", callControlRequest);
			request = RestRequestFactory.createRestPutRequest(rootObject, url);
			RestManager.getInstance().execute(request, restResponseHandler);
		} catch (Exception e) {
			// Any exception ends here as error 4006 carrying the exception message. The handler
			// learns of the failure only through onFail.
			restResponseHandler.onFail(new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, e.getMessage()));
		}
	}

	/**
	 * Send Anonymous Call Request.
	 *
	 * @param anonymousCall			the Anonymous call object.
	 * @param sdp                   the SDP for Anonymous Call
	 * @param restResponseHandler   the response handler.
	 */
	public abstract void sendAnonymCallRequest(AnonymousCall anonymousCall, String sdp, RestResponseHandler restResponseHandler);

	/**
	 * Common code base for the anonymous call start request.
	 *
	 * @param url                   The REST requested URL.
	 * @param from                  The from address.
	 * @param to                    The to address.
	 * @param sdp                   The SDP information.
	 * @param restResponseHandler   The response handler.
	 */
	protected void sendAnonymCallRequest(String url, String from, String to, String sdp, RestResponseHandler restResponseHandler) {

		// Anonymous calls wrap the body in callMeRequest, not callControlRequest. Later updates
		// for the anonymous login types use the same wrapper; see sendCallUpdateRequest.
		JSONObject rootObject = new JSONObject();
		JSONObject callControlRequest = new JSONObject();
		try {
			callControlRequest.put("type", "callStart");
			callControlRequest.put("from", from);
			callControlRequest.put("to", to);
			callControlRequest.put("sdp", sdp);
			// The configured notification channel ID is read from Config when the request is
			// built.
			callControlRequest.put("notifyChannelId", Config.notificationChannelID);

			rootObject.put("callMeRequest", callControlRequest);
			// This is a POST because it creates the call session.
			RestPostRequest request = RestRequestFactory.createRestPostRequest(rootObject, url);
			RestManager.getInstance().execute(request, restResponseHandler);
		} catch (Exception e) {
			restResponseHandler.onFail(new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, e.getMessage()));
		}
	}

	/**
	 * Send the audit request for the call.
	 *
	 * @param call                  The call object.
	 * @param restResponseHandler   The response handler.
	 */
	public abstract void sendAuditCallRequest(Call call, RestResponseHandler restResponseHandler);

	/**
	 * common code base for audit call request.
	 *
	 * @param tag					This String value will make the difference between REST Normal and Anonymous Call.
	 * @param url                   The RestAPI to be hit.
	 * @param restResponseHandler   The response handler.
	 */
	protected void sendAuditCallRequest(String tag, String url, RestResponseHandler restResponseHandler) {
		// The root key comes from tag, so one body serves both wrapper names. The body carries
		// only the audit type.
		try {
			JSONObject rootObject = new JSONObject();
			JSONObject callControlRequest = new JSONObject();

			callControlRequest.put("type", "audit");
			rootObject.put(tag, callControlRequest);
			RestPutRequest request = RestRequestFactory.createRestPutRequest(rootObject, url);
			RestManager.getInstance().execute(request, restResponseHandler);
		} catch (Exception e) {
			// A MobileException keeps its own error code, and every other exception maps to 4006.
			// No other helper here makes that distinction.
			if (e instanceof MobileException) {
				MobileException mex = (MobileException) e;
				restResponseHandler.onFail(new MobileError(mex.getErrorCode(), e.getMessage()));
			} else {
				restResponseHandler.onFail(new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, e.getMessage()));
			}
		}
	}


	/**
	 * update the mid call REST requests.
	 *
	 * @param type					The REST update type.
	 * @param url                   The REST url to be hit.
	 * @param sdp                   The sdp update.
	 * @param customParameters      The customParameters
	 * @param restResponseHandler   The response handler.
	 */
	protected void sendCallUpdateRequest(String type, String url, String sdp, Map<String, String> customParameters, RestResponseHandler restResponseHandler) {

		try {
			JSONObject rootObject = new JSONObject();
			JSONObject callControlRequest = new JSONObject();

			callControlRequest.put("type", type);
			callControlRequest.put("sdp", sdp);

			// This follows the same customParameters rule as the accept request: null omits the
			// key, and an empty map sends an empty array.
			if (customParameters != null) {
				JSONArray parametersJSONArray = new JSONArray();
				for (String name : customParameters.keySet()) {
					JSONObject parameter = new JSONObject();
					parameter.put("name", name);
					parameter.put("value", customParameters.get(name));
					parametersJSONArray.put(parameter);
				}

				callControlRequest.put("customParameters", parametersJSONArray);
			}

			// Both anonymous login types use callMeRequest here, matching the wrapper the
			// anonymous call was started with. All other login types use callControlRequest.
			// Config.loginType is read when each request is built, not when the call started.
			if (Config.loginType == Constants.LoginType.REGULAR_ANONYMOUS || Config.loginType == Constants.LoginType.TOKEN_BASED_ANONYMOUS) {
				rootObject.put("callMeRequest", callControlRequest);
			} else {
				rootObject.put("callControlRequest", callControlRequest);
			}

			RestPutRequest request = RestRequestFactory.createRestPutRequest(rootObject, url);
			RestManager.getInstance().execute(request, restResponseHandler);
		} catch (Exception e) {
			restResponseHandler.onFail(new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, e.getMessage()));
		}
	}

	/**
	 * Send the consultative transfer request for the call.
	 *
	 * @param call                  The call object.
	 * @param ci                    The call to transfer to.
	 * @param restResponseHandler   The response handler.
	 */
	public abstract void sendConsultativeTransferRequest(Call call, CallInterface ci, RestResponseHandler restResponseHandler);

	/**
	 * This method sends the consultative transfer request for the call.
	 *
	 * @param url					The REST URL to be requested.
	 * @param ci                    The interface, as the implementation is common for SIP and WebRTC call.
	 * @param restResponseHandler   The response handler.
	 */
	protected void sendConsultativeTransferRequest(String url, CallInterface ci, RestResponseHandler restResponseHandler) {
		try {
			JSONObject callControlRequest = new JSONObject();

			callControlRequest.put("type", "transfer");
			// The address is the other party of ci: its caller for an incoming call, otherwise its
			// callee, with "sip:" prepended. The url names the call being transferred, while
			// sessionData carries ci's call ID.
			callControlRequest.put("address", "sip:" + (ci instanceof IncomingCall ? ci.getCallerAddress() : ci.getCalleeAddress()));
			callControlRequest.put("sessionData", ci.getCallId());

			JSONObject rootObject = new JSONObject();
			rootObject.put("callControlRequest", callControlRequest);

			RestPutRequest request = RestRequestFactory.createRestPutRequest(rootObject, url);
			RestManager.getInstance().execute(request, restResponseHandler);
		} catch (Exception e) {
			restResponseHandler.onFail(new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, e.getMessage()));
		}
	}


	/**
	 * Mid Call Request type, type will distinguish which REST request has been generated.
	 *
	 * @param type					The type of the request.
	 * @param url                   The url to be posted.
	 * @param customParameters      The Custom SIP header.
	 * @param restResponseHandler   The response handler.
	 */
	protected void sendCustomSIPHeadersRequest(String type, String url, Map<String, String> customParameters, RestResponseHandler restResponseHandler) {

		try {
			JSONObject rootObject = new JSONObject();
			JSONObject callControlRequest = new JSONObject();

			// The body holds only the type and, when present, customParameters. No SDP is sent.
			callControlRequest.put("type", type);
			if (customParameters != null) {
				JSONArray parametersJSONArray = new JSONArray();

				for (String name : customParameters.keySet()) {
					JSONObject parameter = new JSONObject();
					parameter.put("name", name);
					parameter.put("value", customParameters.get(name));
					parametersJSONArray.put(parameter);
				}

				callControlRequest.put("customParameters", parametersJSONArray);
			}
			rootObject.put("callControlRequest", callControlRequest);

			RestPutRequest request = RestRequestFactory.createRestPutRequest(rootObject, url);
			RestManager.getInstance().execute(request, restResponseHandler);
		} catch (Exception e) {
			restResponseHandler.onFail(new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, e.getMessage()));
		}
	}

	/**
	 * Send custom SIP headers for the call.
	 *
	 * @param callId                The call ID.
	 * @param customParameters      The custom header parameters.
	 * @param restResponseHandler   The response handler.
	 */
	public abstract void sendCustomSIPHeadersRequest(String callId, Map<String, String> customParameters, RestResponseHandler restResponseHandler);

	/**
	 * send the REST request to end the ongoing call.
	 *
	 * @param call                  The call object has the active callSession ID.
	 * @param restResponseHandler   The response handler.
	 * @param reason                The end call reason text.
	 */
	public abstract void sendEndCallRequest(Call call, RestResponseHandler restResponseHandler, String reason);


	/**
	 * send the end call request to server.
	 *
	 * @param url					The url to be hit.
	 * @param restResponseHandler   The response handler.
	 */
	protected void sendEndCallRequest(String url, RestResponseHandler restResponseHandler) {

		// This is a DELETE with no body, so any reason text must already be in the url's query
		// string.
		RestDeleteRequest request;
		try {
			request = RestRequestFactory.createRestDeleteRequest(url);
			RestManager.getInstance().execute(request, restResponseHandler);
		} catch (Exception e) {
			restResponseHandler.onFail(new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, e.getMessage()));
		}
	}


	/**
	 * update ICE candidates to the server.
	 *
	 * @param type                  The type of the request.
	 * @param url                   The url to be hit.
	 * @param iceCandidates         The ArrayList of candidates.
	 * @param restResponseHandler   The response handler.
	 */
	protected void sendICECandidateUpdateRequest(String type, String url, ArrayList<JSONObject> iceCandidates, RestResponseHandler restResponseHandler) {

		try {
			JSONObject rootObject = new JSONObject();
			JSONObject callControlRequest = new JSONObject();

			callControlRequest.put("type", type);

			JSONArray iceCandidatesJSONArray = new JSONArray();
			// Candidates are copied in list order without inspection. A null list throws here and
			// ends in onFail with 4006, and an empty list sends an empty array.
			for (int i = 0; i < iceCandidates.size(); i++) {
				iceCandidatesJSONArray.put(iceCandidates.get(i));
			}

			callControlRequest.put("iceCandidates", iceCandidatesJSONArray);
			rootObject.put("callControlRequest", callControlRequest);
			RestPutRequest request = RestRequestFactory.createRestPutRequest(rootObject, url);
			RestManager.getInstance().execute(request, restResponseHandler);
		} catch (Exception e) {
			restResponseHandler.onFail(new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, e.getMessage()));
		}
	}

	/**
	 * ready the REST update call request.
	 *
	 * @param callId                The ID to be updated.
	 * @param iceCandidates         The updated iceCandidate.
	 * @param restResponseHandler   The response handler.
	 */
	public abstract void sendICECandidateUpdateRequest(String callId, ArrayList<JSONObject> iceCandidates, RestResponseHandler restResponseHandler);

	public abstract void sendJoinCallRequest(ThreeWayCall threeWayCall, String sdp, Map<String, String> customParameters, RestResponseHandler restResponseHandler);


	/**
	 * send the join call REST request for conference call.
	 *
	 * @param url					The REST url for join call.
	 * @param threeWayCall          The ThreeWayCall object.
	 * @param sdp                   The sdp of the join call request.
	 * @param customParameters      The customParameters.
	 * @param restResponseHandler   The response handler.
	 */
	protected void sendJoinCallRequest(String url, ThreeWayCall threeWayCall, String sdp,
	                                   Map<String, String> customParameters, RestResponseHandler restResponseHandler) {

		try {
			JSONObject rootObject = new JSONObject();
			JSONObject callControlRequest = new JSONObject();

			// The two legs are named only in the body, because the url carries no session ID.
			callControlRequest.put("firstSessionData", threeWayCall.getFirstCallId());
			callControlRequest.put("secondSessionData", threeWayCall.getSecondCallId());
			callControlRequest.put("sdp", sdp);
			callControlRequest.put("type", "join");

			if (customParameters != null) {
				JSONArray parametersJSONArray = new JSONArray();
				for (String name : customParameters.keySet()) {
					JSONObject parameter = new JSONObject();
					parameter.put("name", name);
					parameter.put("value", customParameters.get(name));
					parametersJSONArray.put(parameter);
				}

				callControlRequest.put("customParameters", parametersJSONArray);
			}

			rootObject.put("callControlRequest", callControlRequest);
			// This is a POST because a join creates a new session.
			RestPostRequest request = RestRequestFactory.createRestPostRequest(rootObject, url);
			RestManager.getInstance().execute(request, restResponseHandler);
		} catch (Exception e) {
			restResponseHandler.onFail(new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, e.getMessage()));
		}
	}

	/**
	 * Abstract method for the outgoing call request.
	 * It will call common code base implementation for the same.
	 *
	 * @param outgoingCall          The outgoingCall object.
	 * @param sdp                   The SDP.
	 * @param customParameters      The customParameters.
	 * @param restResponseHandler   The response handler.
	 */
	public abstract void sendOutGoingCallRequest(OutgoingCall outgoingCall, String sdp, Map<String, String> customParameters,
	                                      RestResponseHandler restResponseHandler);

	/**
	 * common code base implementation for the outgoing call request.
	 *
	 * @param url						The right url to be posted call control.
	 * @param outgoingCall              The outgoing call object.
	 * @param sdp                       The SDP.
	 * @param customParameters          The custom parameters.
	 * @param restResponseHandler       The response handler.
	 */
	protected void sendOutGoingCallRequest(String url, OutgoingCall outgoingCall, String sdp,
	                                     Map<String, String> customParameters, RestResponseHandler restResponseHandler) {
		// A terminator "user2" gives to = "<sip:user2>". The address is inserted as given, with no
		// escaping.
		String to = "<sip:" + outgoingCall.getTerminatorAddress() + ">";
		String from;
		// With an originator address, that address becomes the display name in front of the
		// configured username URI. For example, originator "Desk" and username "user1" give
		// "Desk<sip:user1>". Without an originator, the fixed anonymous URI is used, prefixed by
		// the caller name when one is set.
		if (outgoingCall.getOriginatorAddress() != null) {
			from = outgoingCall.getOriginatorAddress() + "<sip:" + Configuration.getInstance().getUsername() + ">";
		} else if (outgoingCall.getCallerName() == null) {
			from = "<sip:anonymous@invalid.net>";
		} else {
			from = outgoingCall.getCallerName() + "<sip:anonymous@invalid.net>";
		}

		try {
			JSONObject callControlRequest = new JSONObject();
			callControlRequest.put("type", "callStart");
			callControlRequest.put("from", from);
			callControlRequest.put("to", to);

			if (customParameters != null) {
				JSONArray parametersJSONArray = new JSONArray();
				for (String name : customParameters.keySet()) {
					JSONObject parameter = new JSONObject();
					parameter.put("name", name);
					parameter.put("value", customParameters.get(name));
					parametersJSONArray.put(parameter);
				}

				callControlRequest.put("customParameters", parametersJSONArray);
			}

			callControlRequest.put("sdp", sdp);

			// The supported key is sent only when at least one call feature is configured. An
			// empty list omits the key rather than sending an empty array.
			if (!Config.supportedFeatures.getCallFeatures().isEmpty()) {
				callControlRequest.put("supported", new JSONArray(Config.supportedFeatures.getCallFeatures()));
			}
			JSONObject rootObject = new JSONObject();
			rootObject.put("callControlRequest", callControlRequest);
			RestPostRequest request = RestRequestFactory.createRestPostRequest(rootObject, url);
			RestManager.getInstance().execute(request, restResponseHandler);
		} catch (Exception e) {
			restResponseHandler.onFail(new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, e.getMessage()));
		}
	}

	/**
	 * send the refer REST request for the call.
	 * @param url					The url for refer request.
	 * @param to                    The transferee.
	 * @param restResponseHandler   The response handler.
	 */
	protected void sendReferRequest(String url, String to, RestResponseHandler restResponseHandler) {
		try {
			JSONObject callControlRequest = new JSONObject();

			callControlRequest.put("type", "refer");
			// Both from and to get "sip:" prepended, so to must be passed without a scheme, or the
			// scheme appears twice.
			callControlRequest.put("from", "sip:" + Config.userName);
			callControlRequest.put("to", "sip:" + to);

			JSONObject rootObject = new JSONObject();
			rootObject.put("callControlRequest", callControlRequest);

			RestPutRequest request = RestRequestFactory.createRestPutRequest(rootObject, url);
			RestManager.getInstance().execute(request, restResponseHandler);

		} catch (Exception e) {
			restResponseHandler.onFail(new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, e.getMessage()));
		}
	}

	/**
	 * Send the reject RestCall request to server.
	 *
	 * @param call                  The call object.
	 * @param restResponseHandler   The response handler.
	 */
	public abstract void sendRejectCallRequest(IncomingCall call, RestResponseHandler restResponseHandler);

	/**
	 * send Reject request REST call.
	 *
	 * @param url					The url to be posted.
	 * @param call                  The call object.
	 * @param restResponseHander    The response handler
	 */
	protected void sendRejectCallRequest(String url, IncomingCall call, RestResponseHandler restResponseHander) {

		try {
			JSONObject callControlRequest = new JSONObject();
			JSONObject rootObject = new JSONObject();
			// Reject uses a different body shape: a callDispositionRequest wrapper with action
			// instead of type, and the call ID carried in sessionData.
			callControlRequest.put("action", "reject");
			callControlRequest.put("sessionData", call.getCallId());
			rootObject.put("callDispositionRequest", callControlRequest);

			RestPostRequest request = RestRequestFactory.createRestPostRequest(rootObject, url);
			RestManager.getInstance().execute(request, restResponseHander);
		} catch (Exception e) {
			restResponseHander.onFail(new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, e.getMessage()));
		}
	}

	/**
	 * send Reject call update request to server.
	 *
	 * @param call                  The call object.
	 * @param sdp                   The sdp information.
	 * @param restResponseHandler   The response handler.
	 */
	public abstract void sendRejectCallUpdateRequest(Call call, String sdp, RestResponseHandler restResponseHandler);

	/**
	 * send the reject call update request for all the REST calls.
	 *
	 * @param url					The url to be hit.
	 * @param sdp                   The sdp information.
	 * @param restResponseHandler   The response handler.
	 */
	protected void sendRejectCallUpdateRequest(String url, String sdp, RestResponseHandler restResponseHandler) {

		try {
			JSONObject rootObject = new JSONObject();
			JSONObject callControlRequest = new JSONObject();

			callControlRequest.put("type", "respondCallUpdate");
			// The status code is a fixed value, sent as a JSON string rather than a number.
			callControlRequest.put("statusCode", "491");
			callControlRequest.put("sdp", sdp);

			rootObject.put("callControlRequest", callControlRequest);
			// The full body, SDP included, is written to the log at TRACE level.
			LogManager.log(Constants.LogLevel.TRACE, "RejectRequest", rootObject.toString());
			RestPutRequest request = RestRequestFactory.createRestPutRequest(rootObject, url);
			RestManager.getInstance().execute(request, restResponseHandler);
		} catch (Exception e) {
			restResponseHandler.onFail(new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, e.getMessage()));
		}
	}

	/**
	 * Send Response Call Update Request.
	 *
	 * @param call                  The call object.
	 * @param respondSdp            The sdp information.
	 * @param restResponseHandler   The restResponse Handler.
	 */
	public abstract void sendRespondCallUpdateRequest(Call call, String respondSdp, RestResponseHandler restResponseHandler);

	/**
	 * Send sendRingingFeedbackRequest using REST API.
	 *
	 * @param incomingCall          the Incoming call object.
	 * @param restResponseHandler   the response Handler
	 */
	public abstract void sendRingingFeedbackRequest(IncomingCall incomingCall, RestResponseHandler restResponseHandler);

	/**
	 * send the ringing feedback request for the call.
	 * @param url					The url to be hit.
	 * @param restResponseHandler   The response handler.
	 */
	protected void sendRingingFeedbackRequest(String url, RestResponseHandler restResponseHandler) {
		// The body carries only the ringing type, and the url names the session.
		try {
			JSONObject rootObject = new JSONObject();
			JSONObject callControlRequest = new JSONObject();
			callControlRequest.put("type", "ringing");
			rootObject.put("callControlRequest", callControlRequest);
			RestPutRequest request = RestRequestFactory.createRestPutRequest(rootObject, url);
			RestManager.getInstance().execute(request, restResponseHandler);
		} catch (Exception e) {
			restResponseHandler.onFail(new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, e.getMessage()));
		}
	}

	/**
	 * Send Start call update request.
	 *
	 * @param call                  The call object.
	 * @param sdp                   The SDP information.
	 * @param restResponseHandler   The init response handler.
	 */
	public abstract void sendStartCallUpdateRequest(Call call, String sdp, RestResponseHandler restResponseHandler);

	/**
	 * send REST countrepart for Transfer Call API.
	 *
	 * @param call                  The call object.
	 * @param target				The address the call is transferred to.
	 * @param restResponseHandler   The response handlr.
	 */
	public abstract void sendTransferRequest(Call call, String target, RestResponseHandler restResponseHandler);

	/**
	 * send REST countrepart for Transfer Call API, generic call for all the REST calls.
	 *
	 * @param url					The API to be hit.
	 * @param to                    The transferee.
	 * @param restResponseHandler   The response handler.
	 */
	protected void sendTransferRequest(String url, String to, RestResponseHandler restResponseHandler) {
		try {
			JSONObject callControlRequest = new JSONObject();
			// Only the target address is sent, with "sip:" prepended. Unlike the consultative
			// transfer, there is no sessionData.
			callControlRequest.put("type", "transfer");
			callControlRequest.put("address", "sip:" + to);
			JSONObject rootObject = new JSONObject();
			rootObject.put("callControlRequest", callControlRequest);
			RestPutRequest request = RestRequestFactory.createRestPutRequest(rootObject, url);
			RestManager.getInstance().execute(request, restResponseHandler);
		} catch (Exception e) {
			restResponseHandler.onFail(new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, e.getMessage()));
		}
	}
}
