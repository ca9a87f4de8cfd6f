/*
 * Represents a call offered by the remote side and carries out the local user's accept, ignore,
 * reject and ringing-feedback actions on it. The constructor creates the WebRTC call, then copies
 * the remote SDP, caller name, caller and callee numbers, session data (as the call id) and custom
 * SIP headers from an IncomingCallNotification. Accept and reject run as tasks on threadDispatcher
 * and queue an operation on operationExecutor. Ignore disposes the call directly without queuing
 * anything. Ringing feedback sends a REST request from the calling thread. Every outcome reaches
 * the listener through threadDispatcher.dispatchCallback.
 */
package com.ixroto.mobile.impl.services.call;

import com.ixroto.mobile.api.services.call.CallApplicationListener;
import com.ixroto.mobile.api.services.call.IncomingCallInterface;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.restmanager.RestResponse;
import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.core.webrtc.WebRTCCallManager;
import com.ixroto.mobile.impl.services.call.adapters.RequestAdapterFactory;
import com.ixroto.mobile.impl.services.call.operations.CallOperation;
import com.ixroto.mobile.impl.services.call.operations.ICallAcceptOperation;
import com.ixroto.mobile.impl.services.call.operations.ICallRejectOperation;
import com.ixroto.mobile.impl.services.call.operations.SlowStartAcceptOperation;
import com.ixroto.mobile.impl.utilities.Config;

import java.util.Map;

/**
 * An incoming call.
 *
 */
public class IncomingCall extends Call implements IncomingCallInterface {

	private static final String TAG = "IncomingCall";

	private String callerName;

	public Boolean canBeReject;

	private Map<String, String> customSIPHeaders;

	/**
	 * Constructs the objects and establishes the webrtcCall for incomming call
	 * 
	 * @param callApplicationInterface
	 * @param incomingCallNotification
	 */
	public IncomingCall(CallApplicationListener callApplicationInterface,
			IncomingCallNotification incomingCallNotification) {
		webRTCCall = WebRTCCallManager.getInstance().createWebRTCCall(this);
		setCallApplicationInterface(callApplicationInterface);

		// The SDP may be null or empty; acceptCall then answers with a slow start instead of the
		// SDP offer.
		this.remoteSDP = incomingCallNotification.getSessionParams().getSdp();
		setCallerName(incomingCallNotification.getCallNotificationParams()
				.getCallerName());
		setCallerAddress(incomingCallNotification.getCallNotificationParams()
				.getCallerDisplayNumber());
		setCalleeAddress(incomingCallNotification.getCallNotificationParams()
				.getCalleeDisplayNumber());
		// The session data from the notification becomes the call id that the log lines and queued
		// operations refer to.
		setCallId(incomingCallNotification.getSessionParams().getSessionData());
		setCustomSIPHeaders(incomingCallNotification.getSessionParams()
				.getCustomSIPHeaders());
	}

	/**
	 * Sets the customSIPHeaders{@link Map}
	 * 
	 * @param customSIPHeaders
	 */
	private void setCustomSIPHeaders(Map<String, String> customSIPHeaders) {
		this.customSIPHeaders = customSIPHeaders;
	}

	/**
	 * See {@link IncomingCallInterface#acceptCall(boolean)}
	 */
	@Override
	public void acceptCall(final boolean video) {
		// Passes null for the headers so both overloads go through one code path.
		acceptCall(video, null);
	}

	/**
	 * See {@link IncomingCallInterface#acceptCall(boolean, Map)}
	 */
	@Override
	public void acceptCall(final boolean video,
			final Map<String, String> customSIPHeaders) {

		// The operation is chosen and queued on the dispatcher's task thread, so this method
		// returns before anything is sent.
		threadDispatcher.dispatchTask(new Runnable() {
			@Override
			public void run() {
				LogManager
						.log(Constants.LogLevel.TRACE, TAG, "Accepting call "
								+ getCallId());
				additionalInfo("callMetric", "callCreate",
						System.currentTimeMillis());
				CallOperation answerRequest = null;
				// Without a remote SDP the call is answered with a slow start
				if (remoteSDP != null && !remoteSDP.equals("")) {
					// An empty string counts as no SDP: remoteSDP "" takes the else branch and
					// produces a SlowStartAcceptOperation.
					answerRequest = new ICallAcceptOperation(
							IncomingCall.this, remoteSDP, video,
							customSIPHeaders);
				} else {
					answerRequest = new SlowStartAcceptOperation(
							IncomingCall.this, customSIPHeaders, video);
				}
				// The operation is queued rather than run here, so it waits behind any operations
				// already queued on this call's executor.
				operationExecutor.addOperationToQueue(answerRequest);

			};
		});
	}

	/**
	 * See {@link IncomingCallInterface#getCallerName()}
	 * 
	 * @return caller name
	 */
	@Override
	public String getCallerName() {
		return callerName;
	}

	/**
	 * See
	 * {@link IncomingCallInterface#getCustomSIPHeaders()}
	 * 
	 * @return custom sip headers{@link Map}
	 */
	@Override
	public Map<String, String> getCustomSIPHeaders() {
		// Returns the map reference stored from the notification's session params, not a copy.
		return customSIPHeaders;
	}

	/**
	 * See {@link IncomingCallInterface#ignoreCall()}
	 */
	@Override
	public void ignoreCall() {
		threadDispatcher.dispatchTask(new Runnable() {
			@Override
			public void run() {
				LogManager.log(Constants.LogLevel.TRACE, TAG, "Ignoring call " + getCallId());
				// Ignoring is only allowed in INITIAL or RINGING. In any other state, for example
				// ENDED, ignoreFailed is dispatched with NOT_ALLOWED_METHOD_FAILURE and the call
				// is left as it was.
				if (getCallState().getType() != CallState.Type.INITIAL && getCallState().getType() != CallState.Type.RINGING) {
					final CallState.Type type = getCallState().getType();
		            final MobileError error = new MobileError(Constants.ErrorCodes.NOT_ALLOWED_METHOD_FAILURE, "ignoreCall is not available in call state: " + type);
		            threadDispatcher.dispatchCallback(new Runnable() {
		                @Override
		                public void run() {
		                	callApplicationInterface.ignoreFailed(IncomingCall.this, error);
		                }
		            });
					return;
				}
				// The call is ended locally with this reason and code, and no operation is queued.
				// dispose runs before the ignoreSucceed callback is dispatched.
				final CallState callState = new CallState(
						CallState.Type.ENDED, "Ignored by local user",
						9903);
				dispose(callState);
				threadDispatcher.dispatchCallback(new Runnable() {
					@Override
					public void run() {
						callApplicationInterface.ignoreSucceed(IncomingCall.this);
					}
				});
			}
		});
	}

	/**
	 * See {@link IncomingCallInterface#rejectCall()}
	 */
	@Override
	public void rejectCall() {
		// Unlike ignoreCall, no call state is checked here before the reject operation is queued.
		threadDispatcher.dispatchTask(new Runnable() {
			@Override
			public void run() {
				LogManager.log(Constants.LogLevel.TRACE, TAG,
						"Rejecting call " + getCallId());
				ICallRejectOperation rejectRequest = new ICallRejectOperation(
						IncomingCall.this);
				operationExecutor.addOperationToQueue(rejectRequest);
			}
		});
	}

	/**
	 * See {@link IncomingCallInterface#sendRingingFeedback()}
	 */
	@Override
	public void sendRingingFeedback() {
		// The request is sent only when the registered features contain the RINGING_FEEDBACK name.
		// Otherwise no request is made and ringingFeedbackFailed is dispatched with
		// NOT_ALLOWED_METHOD_FAILURE. This method runs on the caller's thread, not through
		// dispatchTask.
		if (Config.supportedFeatures
				.getRegisterFeatures()
				.contains(
						Constants.SupportedCallFeatures.RINGING_FEEDBACK
								.toString())) {
			// onFail logs the error and dispatches ringingFeedbackFailed. onFinish records the
			// ringingFeedBackSent metric and dispatches ringingFeedbackSucceeded.
			RestResponseHandler restResponseHandler = new RestResponseHandler(
					"callControlResponse", "Ringing Feedback") {
				@Override
				public void onFail(final MobileError error) {
					LogManager.log(Constants.LogLevel.ERROR, TAG,
							"Ringing Feedback request failed. Reason: "
									+ error.getErrorMessage());
					threadDispatcher.dispatchCallback(new Runnable() {
						@Override
						public void run() {
							callApplicationInterface.ringingFeedbackFailed(
									IncomingCall.this, error);
						}
					});
				}

				@Override
				public void onFinish(RestResponse response) {
					LogManager.log(Constants.LogLevel.INFO, TAG,
							"Ringing Feedback request sent successfully");
					additionalInfo("callMetric", "ringingFeedBackSent",
							System.currentTimeMillis());
					threadDispatcher.dispatchCallback(new Runnable() {
						@Override
						public void run() {
							callApplicationInterface
									.ringingFeedbackSucceeded(IncomingCall.this);
						}
					});
				}
			};

			// A new request adapter is created for each feedback request and given this call and
			// the handler above.
			RequestAdapterFactory.createRequestAdapter()
					.sendRingingFeedbackRequest(this, restResponseHandler);
		} else {
			threadDispatcher.dispatchCallback(new Runnable() {
				@Override
				public void run() {
					MobileError error = new MobileError(
							Constants.ErrorCodes.NOT_ALLOWED_METHOD_FAILURE,
							"Ringing Feedback request could not be sent to SPiDR since it is not supported");
					callApplicationInterface.ringingFeedbackFailed(
							IncomingCall.this, error);
				}
			});
		}
	}

	/**
	 * Sets the call id.
	 * 
	 * @param id
	 *            of the call.
	 */
	@Override
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Sets the caller display name.
	 * 
	 * @param callerName
	 *            the display name to set.
	 */
	@Override
	public void setCallerName(String callerName) {
		this.callerName = callerName;
	}
}
