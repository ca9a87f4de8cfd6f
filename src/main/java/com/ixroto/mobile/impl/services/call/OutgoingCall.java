package com.ixroto.mobile.impl.services.call;

import com.ixroto.mobile.api.services.call.CallApplicationListener;
import com.ixroto.mobile.api.services.call.OutgoingCallInterface;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.webrtc.WebRTCCallManager;
import com.ixroto.mobile.impl.services.call.operations.CallStartOperation;
import com.ixroto.mobile.impl.services.call.operations.CallStartOperationBase;
import com.ixroto.mobile.impl.utilities.Config;

import java.util.Map;

/**
 * An outgoing call.
 * 
 * @hide
 */
public class OutgoingCall extends Call implements OutgoingCallInterface {
    private static final String TAG = "OutgoingCall";

    private String originatorToken;
    private String terminatorToken;

    private String originatorAddress;
    private String terminatorAddress;

	/**
	 * Constructs the objects for an outgoingCall. The web rtc call is created right away unless the call is
	 * anonymous and a turn credential has to be requested first.
	 * 
	 * @param originatorToken
	 * @param terminatorToken
	 * @param callApplicationInterface
	 *            call app interface
	 */
	protected OutgoingCall(String originatorToken, String terminatorToken, CallApplicationListener callApplicationInterface)
	{
		// The call id passed up is null for calls built from tokens.
		super(null);
		this.originatorToken = originatorToken;
		this.terminatorToken = terminatorToken;
		this.callApplicationInterface = callApplicationInterface;

		// Anonymous logins that must first request a TURN credential leave webRTCCall null here.
		// createWebRTCCall has to be called before the call can run.
		if(!isAnonymousCall() || !Config.requestTurnCredential())
		{
			createWebRTCCall();
		}
	}

	/**
	 * Constructs the objects with the given call id and originator and terminator addresses.
	 * 
	 * @param callId
	 *            for the new outgoing Call.
	 * @param originatorAddress
	 *            for the new outgoing Call.
	 * @param terminatorAddress
	 *            we wish to call.
	 * @param callApplicationInterface
	 */
	protected OutgoingCall(String callId, String originatorAddress, String terminatorAddress, CallApplicationListener callApplicationInterface)
	{
		super(callId);
		this.originatorAddress = originatorAddress;
		this.terminatorAddress = terminatorAddress;
		this.callApplicationInterface = callApplicationInterface;

		if(!isAnonymousCall() || !Config.requestTurnCredential())
		{
			createWebRTCCall();
		}
	}

	/**
	 * The failure callback is dispatched for this call first. The call is then disposed as ENDED
	 * with code 9906 and the error message as reason.
	 */
	private void establishCallFailed(final MobileError error) {
		threadDispatcher.dispatchCallback(new Runnable() {
			@Override
			public void run() {
				callApplicationInterface.establishCallFailed(OutgoingCall.this, error);
			}
		}, OutgoingCall.this);
		dispose(new CallState(CallState.Type.ENDED, error.getErrorMessage(), 9906));
	}

	/**
	 * Checks whether the current login type is an anonymous one.
	 * 
	 * @return
	 */
	private boolean isAnonymousCall() {
		// Both anonymous login types count; any other login type is not anonymous.
		return Config.loginType == Constants.LoginType.TOKEN_BASED_ANONYMOUS || Config.loginType == Constants.LoginType.REGULAR_ANONYMOUS;
	}

	/**
	 * Creates an outgoing call.
	 * 
	 * @param withVideo
	 *            the preferred call type.
	 * @param audioOnly
	 *            indicates if the outgoing call will be using only audio inputs.
	 */
	protected void createOutgoingCall(boolean withVideo, boolean audioOnly,  Map<String, String> customSIPHeaders) {
		// For calls built from tokens both addresses are null, so the log shows null for them.
		LogManager.log(Constants.LogLevel.INFO, TAG,
				"Establishing call between {" + originatorAddress + ":" + terminatorAddress + "}");
		additionalInfo("callMetric", "callCreate", System.currentTimeMillis());
        // audioOnly wins over withVideo. (audioOnly true) gives CST_AUDIO_ONLY, (false, withVideo
        // true) gives CST_VIDEO, (false, false) gives CST_AUDIO.
        CallStartOperation request = new CallStartOperation(OutgoingCall.this,
                audioOnly ? CallStartOperationBase.CallStartTypes.CST_AUDIO_ONLY : (withVideo ? CallStartOperationBase.CallStartTypes.CST_VIDEO : CallStartOperationBase.CallStartTypes.CST_AUDIO),
                customSIPHeaders);
        operationExecutor.addOperationToQueue(request);
	}

	/**
	 * Create the webRTC call object.
	 */
	public void createWebRTCCall() {
		webRTCCall = WebRTCCallManager.getInstance().createWebRTCCall(this);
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
		threadDispatcher.dispatchTask(new Runnable() {
			@Override
			public void run() {
				// Establishing is allowed only from INITIAL. Otherwise establishCallFailed also
				// disposes the call, so a second establish ends a call already under way.
				if (getCallState().getType() != CallState.Type.INITIAL) {
					MobileError error = new MobileError(Constants.ErrorCodes.NOT_ALLOWED_METHOD_FAILURE,
							"establish call is not allowed when the current call state is " + getCallState().getType());
					establishCallFailed(error);
					return;
				}
				// Unlike establishCall, this path leaves the preferred media attributes unchanged.
				createOutgoingCall(false, true, customSIPHeaders);
			}
		});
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
	public void establishCall(final boolean withVideo, final Map<String, String> customSIPHeaders) {
        // These are set on the caller's thread before the state check, so they change even when
        // the establish is then refused.
        preferedMediaAttributes.setLocalAudio(true);
        preferedMediaAttributes.setLocalVideo(withVideo);
		threadDispatcher.dispatchTask(new Runnable() {
			@Override
			public void run() {
				if (getCallState().getType() != CallState.Type.INITIAL) {
					MobileError error = new MobileError(Constants.ErrorCodes.NOT_ALLOWED_METHOD_FAILURE,
							"establish call is not allowed when the current call state is " + getCallState().getType());
					establishCallFailed(error);
					return;
				}
				createOutgoingCall(withVideo, false, customSIPHeaders);
			}
		});
	}

	/**
	 * Gets the originatorAddress of the call.
	 * 
	 * @return the originatorAddress as a String.
	 */
	public String getOriginatorAddress() {
		return originatorAddress;
	}

	/**
	 * Returns the originator token.
	 * 
	 * @return the token as a string.
	 */
	public String getOriginatorToken() {
		return originatorToken;
	}

	/**
	 * Gets the terminatorAddress of the call.
	 * 
	 * @return the terminatorAddress as a String.
	 */
	public String getTerminatorAddress() {
		return terminatorAddress;
	}

	/**
	 * Returns the terminator Token.
	 * 
	 * @return the token as a string.
	 */
	public String getTerminatorToken() {
		return terminatorToken;
	}
}
