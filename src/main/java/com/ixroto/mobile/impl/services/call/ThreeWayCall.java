package com.ixroto.mobile.impl.services.call;

import com.ixroto.mobile.api.services.call.CallApplicationListener;
import com.ixroto.mobile.api.services.call.CallInterface;
import com.ixroto.mobile.api.services.call.OutgoingCallInterface;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.WebRTCCallManager;
import com.ixroto.mobile.impl.services.call.operations.CallStartOperationBase;
import com.ixroto.mobile.impl.services.call.operations.JoinCallOperation;

import java.util.Map;

/**
 * A three way call
 * 
 */
public class ThreeWayCall extends Call implements OutgoingCallInterface {

	private static final String TAG = "ThreeWayCall";

	/**
	 * fromAddress and referUrl are filled only through their setters; the constructor leaves them
	 * null.
	 */
	private String fromAddress;
	private String referUrl;
	private String firstCallId;
	private String secondCallId;

	/**
	 * Constructs the objects and sets it as a Three way Call by the given call ids from constructors.
	 * 
	 * @param callId1
	 * @param callId2
	 * @param callApplicationInterface
	 *            call app interface
	 */
	public ThreeWayCall(String callId1, String callId2, CallApplicationListener callApplicationInterface) {
		// Ids of the two calls to combine, stored as given without any check.
		setFirstCallId(callId1);
		setSecondCallId(callId2);
		this.callApplicationInterface = callApplicationInterface;

		// The WebRTC call is always created here, unlike OutgoingCall, which may defer it for
		// anonymous logins.
		this.webRTCCall = WebRTCCallManager.getInstance().createWebRTCCall(this);
	}

	private void startJoinCallOperation(final CallStartOperationBase.CallStartTypes callStartType, final Map<String, String> customSIPHeaders) {
        // There is no state check, so each establish queues another join operation.
        threadDispatcher.dispatchTask(new Runnable() {
            @Override
            public void run() {
                LogManager
                        .log(Constants.LogLevel.TRACE, TAG, "Join has been triggered, following calls will be combined. First call : " + firstCallId + " Second call : " + secondCallId);
                JoinCallOperation request = new JoinCallOperation(ThreeWayCall.this, callStartType, customSIPHeaders);
                operationExecutor.addOperationToQueue(request);
            }
        });
	}

	/**
	 * This function log error. Cause it is not supported on ThreeWayCall.
	 * 
	 * @param incomingCall
	 */
	@Override
	public void consultativeTransfer(CallInterface incomingCall) {
		// Only logged: the listener gets no callback, so the application is not told the transfer
		// failed.
		LogManager.log(Constants.LogLevel.ERROR, TAG, "Consultative Transfer is not supported on ThreeWay call");
	}

	/**
	 * See {@link OutgoingCallInterface#establishAudioCall()}
	 */
	@Override
	public void establishAudioCall() {
		establishAudioCall(null);
	}

	/**
	 * See {@link OutgoingCallInterface#establishAudioCall(Map)}
	 */
	@Override
	public void establishAudioCall(final Map<String, String> customSIPHeaders) {
        // Audio only maps to CST_AUDIO_ONLY. establishCall maps withVideo to CST_VIDEO, or else
        // CST_AUDIO.
        startJoinCallOperation(CallStartOperationBase.CallStartTypes.CST_AUDIO_ONLY, customSIPHeaders);
	}

	/**
	 * See {@link OutgoingCallInterface#establishCall(boolean)}
	 */
	@Override
	public void establishCall(boolean withVideo) {
		establishCall(withVideo, null);
	}

	/**
	 * See {@link OutgoingCallInterface#establishCall(boolean, Map)}
	 */
	@Override
	public void establishCall(boolean withVideo, final Map<String, String> customSIPHeaders) {
        // The preferred media attributes are not updated here, unlike OutgoingCall.establishCall.
        startJoinCallOperation(withVideo ? CallStartOperationBase.CallStartTypes.CST_VIDEO : CallStartOperationBase.CallStartTypes.CST_AUDIO, customSIPHeaders);
	}

	/**
	 * Gets the first call's id
	 * 
	 * @return first call id
	 */
	public String getFirstCallId() {
		return firstCallId;
	}

	/**
	 * Gets the from address
	 * 
	 * @return from address
	 */
	public String getFromAddress() {
		return fromAddress;
	}

	/**
	 * Gets the refer url
	 * 
	 * @return refer url
	 */
	public String getReferUrl() {
		return referUrl;
	}

	/**
	 * Gets the second call's id
	 * 
	 * @return second call id
	 */
	public String getSecondCallId() {
		return secondCallId;
	}

	/**
	 * Sets the first call id
	 * 
	 * @param firstCallId
	 */
	public void setFirstCallId(String firstCallId) {
		this.firstCallId = firstCallId;
	}

	/**
	 * Sets the from address
	 * 
	 * @param fromAddress
	 */
	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	/**
	 * Sets the refer url
	 * 
	 * @param referUrl
	 */
	public void setReferUrl(String referUrl) {
		this.referUrl = referUrl;
	}

	/**
	 * Sets the second call id
	 * 
	 * @param secondCallId
	 */
	public void setSecondCallId(String secondCallId) {
		this.secondCallId = secondCallId;
	}

	/**
	 * This function log error. Cause it is not supported on ThreeWayCall.
	 * 
	 * @param uri
	 */
	@Override
	public void transferCall(String uri) {
		// Only logged, as with consultativeTransfer; no listener callback is made.
		LogManager.log(Constants.LogLevel.ERROR, TAG, "Transfer is not supported on ThreeWay call");
	}
}
