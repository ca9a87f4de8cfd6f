/*
 * Wraps one SDK call session for the API call model. An instance holds an incoming or an outgoing
 * SDK call interface, or none when built from an IncomingCallMessage event. It forwards requests
 * such as establish, accept, ignore, reject, hold, mute, transfer, video start and stop, camera
 * switch and hang-up to that interface. As the CallApplicationListener it receives the SDK's
 * results. Requests that finish later keep their CallListener in a dedicated field until the
 * matching succeeded or failed method calls it once and clears it. An incoming call's x-nt-service
 * SIP header is read at construction for a DID display name, a held flag and hunt-group data.
 */
package com.ixroto.kandy.call.core2;

import android.content.Intent;
import android.hardware.Camera;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.CallListener;
import com.ixroto.kandy.api.services.calls.CallState;
import com.ixroto.kandy.api.services.calls.CallStatsListener;
import com.ixroto.kandy.api.services.calls.KandyView;
import com.ixroto.kandy.api.services.calls.StartCallMode;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.calls.stats.CallStatistics;
import com.ixroto.kandy.api.services.events.CameraFacing;
import com.ixroto.kandy.api.services.events.DidInfo;
import com.ixroto.kandy.api.services.events.IncomingCallMessage;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.call.core.base.AbstractCall;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.core.services.calls.model.StatusCode;
import com.ixroto.kandy.util.TimeFormatter;
import com.ixroto.kandy.analytics.AnalyticsReport;
import com.ixroto.kandy.analytics.ClientAction;
import com.ixroto.kandy.analytics.ReportCoreService;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.analytics.ReportType;
import com.ixroto.mobile.api.services.call.CallApplicationListener;
import com.ixroto.mobile.api.services.call.CallInterface;
import com.ixroto.mobile.api.services.call.IncomingCallInterface;
import com.ixroto.mobile.api.services.call.OutgoingCallInterface;
import com.ixroto.mobile.api.services.call.ProcessListener;
import com.ixroto.mobile.api.services.call.RTPStatisticsHandler;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.api.utilities.exception.MobileException;
import com.ixroto.mobile.impl.services.call.CallStatistic;
import com.ixroto.mobile.impl.services.call.MediaAttributes;

import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the session related methods.<br>
 * The call back will be invoked once the operation is completed
 */
public class SpidrCall extends AbstractCall implements CallApplicationListener {

	private static final String TAG = "SpidrCall";

	/**
	 * Set only in the incoming-call constructor, when the x-nt-service header contains
	 * hunt_group_id.
	 */
	private boolean hasHuntGroup;
	/**
	 * Text after hunt_alphatag up to the next comma; it stays null when the tag or that comma is
	 * missing.
	 */
	private String huntAlphatag;
	/**
	 * incomingCallInterface or outgoingCallInterface holds the same object as callInterface,
	 * depending on direction. A call built from an IncomingCallMessage event leaves all three null.
	 */
	private CallInterface callInterface;
	private IncomingCallInterface incomingCallInterface;
	private OutgoingCallInterface outgoingCallInterface;

	/**
	 * Each field holds the listener of one pending request. A second request of the same kind
	 * before its result replaces the first listener, which is then never called.
	 */
	private CallListener establishCallback;
	private CallListener transferCallback;
	private CallListener acceptCallback;
	private CallListener muteCallback;
	private CallListener unMuteCallback;

	private CallListener holdCallback;
	private CallListener unHoldCallback;
	private CallListener videoStartCallback;
	private CallListener videoStopCallback;
	private CallListener ringingFeedbackCallback;

	/**
	 * Created from the first non-null statistics report and updated in place afterwards, so each
	 * listener receives this same object.
	 */
	private CallStatistics rtpStatistics;

	/**
	 * Creates a call for an incoming call interface
	 *
	 * @param to
	 * @param iciCallInterface
	 */
	public SpidrCall(UserUri to, IncomingCallInterface iciCallInterface) {
		this.initialize(to);
		this.callInterface = iciCallInterface;
		this.incomingCallInterface = iciCallInterface;
		this.setCallId(iciCallInterface.getCallId());
		// uniqueId starts as the SDK interface id; getLocalUri returns it until setDisplayName
		// replaces it.
		this.uniqueId = incomingCallInterface.getId();
		this.videoEnabled = true;
		// An incoming call begins in RINGING with status RINGING_SENT and video enabled.
		this.statusCode = StatusCode.RINGING_SENT;
		this.state = CallState.RINGING;
		this.rtpStatistics = null;
		this.setTypeByCallee(to, false);
		// Every header is logged, but only x-nt-service is interpreted.
		Map<String, String> customHeaders = incomingCallInterface.getCustomSIPHeaders();
		if (customHeaders != null) {
			for (Map.Entry entry : customHeaders.entrySet()) {
				KandyLog.logDebug(SpidrCall.class.getSimpleName(), "incomingCall: custom SIP Header: " + entry.getKey() + ", " + entry.getValue());
			}
			String conversation = customHeaders.get("x-nt-service");
			if (conversation != null) {
				KandyLog.logDebug(SpidrCall.class.getSimpleName(), "incomingCall: conversation: " + conversation);
				// didindata and mpv are checked as alternatives, so the held flag is set only when
				// the header carries no DID data.
				if (conversation.contains("didindata")) {
					// Extract the DID data JSON from the header
					Matcher m = Pattern.compile("didindata+\\=\\{(.*?)\\}").matcher(conversation);
					// The lazy match stops at the first closing brace, so only the text up to it
					// is parsed. substring(10) drops the 10-character prefix didindata= and keeps
					// the braces: didindata={"did":"x"},y=1 yields {"did":"x"}.
					if (m.find()) {
						try {
							String response = m.group().substring(10);
							KandyLog.logDebug(SpidrCall.class.getSimpleName(), "parseResponse:  " + response);

							DidInfo didInfo = new DidInfo();
							// On malformed JSON the stack trace is printed and displayName keeps
							// its earlier value.
							didInfo.fromJson(new JSONObject(response));
							// getCallTag returns this DID.
							displayName = didInfo.getDid();
							KandyLog.logDebug(SpidrCall.class.getSimpleName(), "incomingCall: didIn: " + didInfo.getDid());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else if (conversation.contains("mpv")) {
					this.held = true;
				}

				// The hunt-group flag is set even when no alphatag follows.
				if (conversation.contains("hunt_group_id")) {
					this.hasHuntGroup = true;
					final String alphatag = "hunt_alphatag";
					int index = conversation.indexOf(alphatag);
					if (index >= 0) {
						// start skips the tag and one separator character, and the value ends at
						// the first comma after the tag. In
						// hunt_group_id=7,hunt_alphatag=Sales,x=1 the value is Sales. With no
						// later comma, delimiter is -1, below start, and huntAlphatag stays null.
						// hunt_alphatag=, gives an empty string.
						int start = index + alphatag.length() + 1;
						int delimiter = conversation.indexOf(",", index + 1);
						if (delimiter >= start) {
							this.huntAlphatag = conversation.substring(start, delimiter);
						}
					}
				}
			}
		}
	}

	@Override
	public void rejectCallFailed(IncomingCallInterface incomingCallInterface, MobileError error) {
		// Reject results only file an analytics report and log; no CallListener is told.
		AnalyticsReport report = new AnalyticsReport(ReportType.CALL, ClientAction.REJECT_CALL_FAIL);
		KandyCore.getInstance();
		ReportCoreService.getInstance().addReport(report);
		KandyLog.logDebug(TAG, "rejectCallFailed:  " + error.getErrorMessage());
	}

	@Override
	public void rejectCallSuccedded(IncomingCallInterface incomingCallInterface) {
		AnalyticsReport report = new AnalyticsReport(ReportType.CALL, ClientAction.REJECT_CALL_SUCCESS);
		KandyCore.getInstance();
		ReportCoreService.getInstance().addReport(report);
		KandyLog.logDebug(TAG, "rejectCallSuccedded:  ");
	}

	@Override
	public void incomingCall(IncomingCallInterface incomingCallInterface) {
		//Not used
	}

	@Override
	public void callStatusChanged(CallInterface callInterface, com.ixroto.mobile.impl.services.call.CallState state) {
		//Not used
	}

	/**
	 * @param callee
	 * @param originalCallee
	 * @param oci
	 * @param startCallMode
	 */
	public SpidrCall(UserUri callee, UserUri originalCallee, OutgoingCallInterface oci, StartCallMode startCallMode) {

		// Delegates to the outgoing constructor, then records the callee first asked for.
		this(callee, oci, startCallMode);

		this.originalCallee = originalCallee;
	}

	/**
	 * Creates a call for an outgoing call interface
	 *
	 * @param to
	 * @param oci
	 * @param startCallMode
	 */
	public SpidrCall(UserUri to, OutgoingCallInterface oci, StartCallMode startCallMode) {
		super();

		this.initialize(to);
		this.callInterface = oci;
		this.outgoingCallInterface = oci;

		// conference marks a video call and missed an audio-only call. Any other mode leaves both
		// false, and answerCall then calls establishCall(false).
		this.conference = StartCallMode.START_CALL_WITH_VIDEO.equals(startCallMode);
		this.missed = StartCallMode.AUDIO_ONLY_CALL.equals(startCallMode);
		this.rtpStatistics = null;
	}

	/**
	 * Creates a call from an incoming call event
	 *
	 * @param event
	 */
	public SpidrCall(IncomingCallMessage event) {
		// No SDK interface is attached here, so getCustomHeaders returns null and the
		// ringing-feedback request is refused. Requests that use callInterface or
		// incomingCallInterface without a null check need a call from the other constructors.
		this.initialize(event.getSource());
		this.setCallId(event.getCallId());

		this.conference = event.isVideo();
		this.videoEnabled = true;

		this.rtpStatistics = null;
		// The PSTN flag comes from the event, where SDK incoming calls pass false.
		this.setTypeByCallee(this.callee, event.isPstn());
	}

	/**
	 * Puts the given listener in place of every pending operation callback; null detaches them,
	 * so the call reports nothing further.
	 */
	public final void setCallListener(CallListener listener) {
		establishCallback = transferCallback = acceptCallback = muteCallback = unMuteCallback = listener;
		holdCallback = unHoldCallback = videoStartCallback = videoStopCallback = ringingFeedbackCallback = listener;
	}

	@Override
	final public boolean hasHuntGroup() {
		return this.hasHuntGroup;
	}

	@Override
	final public String getHuntAlphatag(){
		return this.huntAlphatag;
	}

	@Override
	final public boolean isSpeakerOn() {
		return this.speakerOn;
	}

	@Override
	final public String getCallId() {
		// Returns the remote URI, not the SDK call id held by callInterface.
		return getRemoteUri();
	}

	/**
	 * Send a DTMF tone over the audio stream of the call
	 *
	 * @param digit the DTMF tone to send
	 */
	@Override
	public void sendDtmf(char digit) {
		KandyLog.logDebug(TAG, "sendDTMF: tone: " + digit);
		// Requires a call interface; there is no null check here.
		this.callInterface.sendDTMF(digit);
	}

	/**
	 * Send the new image attributes of outgoing video.
	 *
	 * @param videoWidth
	 * @param videoHeight
	 */
	@Override
	final public void setVideoDimensions(int videoWidth, int videoHeight) {
		KandyLog.logDebug(TAG, "changeVideoResolution: changing current resolution to: " + videoWidth + "x" + videoHeight);
		// Without an interface the request is only logged.
		if (callInterface != null) {
			this.callInterface.changeVideoResolution(videoWidth, videoHeight);
		}
	}

	/**
	 *
	 * @param mediaProjectionPermissionResultData : data for capturing device .Generates from {MediaProjection}
	 * @param callback
	 */
	@Override
	final public void processIntent(final Intent mediaProjectionPermissionResultData, final VoidCallback callback) {
		KandyLog.logDebug(TAG, "switchCamera: mediaProjectionPermissionResultData: " + mediaProjectionPermissionResultData);

		// With no interface neither callback method is called.
		if (callInterface != null) {
			this.callInterface.setCaptureDevice(mediaProjectionPermissionResultData, new ProcessListener() {
				@Override
				public final void onFailed(com.ixroto.mobile.api.utilities.MobileError mobileError) {
					KandyLog.logError(TAG, "onFailed: error: " + mobileError);

					// The SDK error code and message reach the callback unchanged.
					if (callback != null) {
						callback.handleEvent(mobileError.getErrorCode(), mobileError.getErrorMessage());
					}
				}

				@Override
				final public void onSuccess() {
					KandyLog.logDebug(TAG, "onSuccess: ");

					if (callback != null) {
						callback.onResult();
					}
				}
			});
		}
	}

	/**
	 * Set the local video stream view
	 *
	 * @param localVideoView the view from SDK used to set local video render
	 */
	@Override
	final public void setLocalView(KandyView localVideoView) {
		// The base class is given the view even when no interface exists yet; answerCall and
		// enableVideo later pass localView to the SDK.
		super.setLocalView(localVideoView);

		KandyLog.logDebug(TAG, "setLocalVideoView: localVideoView: " + localVideoView);
		if (callInterface != null) {
			this.callInterface.setLocalVideoView(localVideoView);
		}
	}

	@Override
	public void addStatsListener(final CallStatsListener listener) {
		// Without an interface the listener is never called.
		if (callInterface != null) {
			KandyLog.logDebug(TAG, "getRTPStatistics: on thread: " + Thread.currentThread().getName() + " thread id: " + Thread
					.currentThread().getId());
			RTPStatisticsHandler rtpStatisticsHandler = new RTPStatisticsHandler() {

				@Override
				public final void onReportReceived(CallStatistic[] callStatistics) {
					KandyLog.logDebug(TAG, "getRTPStatistics:onReportReceived: on thread: " + Thread.currentThread().getName() + " thread id: " + Thread
							.currentThread().getId());
					// A null report is logged and dropped, leaving the earlier statistics as they
					// were.
					if (callStatistics == null) {
						KandyLog.logWarn(TAG, "onReportReceived:  callStatistics is null");
					} else if (listener != null) {
						// The first report creates the statistics object, and later reports update
						// that same object.
						if (rtpStatistics == null) {
							rtpStatistics = CallStatistics.fromStatistics(callStatistics);
						} else {
							rtpStatistics.update(callStatistics);
						}
						listener.setStatsListener(rtpStatistics);
					}
				}

			};
			this.callInterface.getRTPStatistics(rtpStatisticsHandler);
		} else {
			KandyLog.logDebug(TAG, "getRTPStatistics: mSpidrCall is null");
		}
	}

	/**
	 * Ends the current call
	 *
	 * @param callback the callback
	 */
	@Override
	public void addCallListener(CallListener callback) {
		// Ends the call. A missing interface fails with code 2003, and a MobileException from
		// endCall fails with 10501.
		KandyLog.logDebug(TAG, "hangup: callId: " + (this.callInterface != null ? this.callInterface.getCallId() : null));
		if (callInterface == null) {
			KandyLog.logError(TAG, "establish:  invalid CallInterface");
			if (callback != null) {
				callback.onCallFailed(this, 2003, " invalid CallInterface");
			}
			return;
		}
		try {
			// Only a call that has started and has no end time yet is timed, so a repeated hang-up
			// creates no second activity record. Duration is in milliseconds: start 1000 and end
			// 6500 give 5500.
			if (startTime != null && endTime == null) {
				setEndTime(new Date(System.currentTimeMillis()));
				setDuration(endTime.getTime() - startTime.getTime());
				setRecordingId(TimeFormatter.formatRelative(startTime.getTime()));

				// The record is created before endCall, so it exists even if endCall throws.
				createActivityRecord();
			}
			this.callInterface.endCall();

			// onCallUpdated fires as soon as endCall returns; endCallSucceeded and endCallFailed
			// only log.
			if (callback != null) {
				callback.onCallUpdated(this);
			}
		} catch (MobileException e) {
			KandyLog.logError(TAG, "hangup:  " + e.getLocalizedMessage(), e);
			if (callback != null) {
				callback.onCallFailed(this, 10501, e.getLocalizedMessage());
			}
		}
	}

	@Override
	public void updateState(CameraFacing camera, final Camera.Size captureFormat, final VoidCallback voidCallback) {
		KandyLog.logDebug(TAG, "switchCamera: camera: " + camera + " size: " + captureFormat);
		if (callInterface != null) {
			// Switches the capture camera by its facing value and size. camera must be non-null
			// because toValue is called on it.
			this.callInterface.setCaptureDevice(camera.toValue(), captureFormat, new ProcessListener() {
				@Override
				public final void onFailed(com.ixroto.mobile.api.utilities.MobileError mobileError) {
					KandyLog.logError(TAG, "onFailed: error: " + mobileError);

					if (voidCallback != null) {
						voidCallback.handleEvent(mobileError.getErrorCode(), mobileError.getErrorMessage());
					}
				}

				@Override
				public final void onSuccess() {
					KandyLog.logDebug(TAG, "onSuccess: ");
					if (voidCallback != null) {
						voidCallback.onResult();
					}
				}
			});
		}
	}

	/**
	 * The caller's name as the gateway announced it; getTerminationReasonString (the name shown)
	 * returns it. displayName stays the DID the call came in on.
	 */
	public void setCallerName(String callerName) {
		this.dialedNumber = callerName;
	}

	@Override
	public void setDisplayName(String displayName) {
		// Replaces the SDK id set by the incoming constructor; getLocalUri returns this field.
		this.uniqueId = displayName;
	}

	@Override
	public void transfer(String to, CallListener callback) {
		KandyLog.logDebug(TAG, "transefer: callId: " + this.callInterface.getCallId());
		// The listener is stored before the SDK request, so a result that arrives during
		// transferCall still finds it.
		this.transferCallback = callback;
		this.callInterface.transferCall(to);
	}

	@Override
	public void callAdditionalInfoChanged(CallInterface callInterface, Map<String, String> additionalInfo) {
		//Not used
	}

	@Override
	public void enableVideo(boolean videoEnable, CallListener callback) {
		// Accepts the incoming call and requires incomingCallInterface. The views that are set,
		// possibly null, are attached first, then the call is accepted with or without video.
		// acceptCallSucceed or acceptCallFailed completes it.
		KandyLog.logDebug(TAG, "accept: isVideoEnabled: " + videoEnable + " callId: " + this.incomingCallInterface.getCallId());
		this.acceptCallback = callback;
		this.callInterface.setLocalVideoView(this.localView);
		this.callInterface.setRemoteVideoView(this.remoteView);
		this.incomingCallInterface.acceptCall(videoEnable);
	}

	@Override
	public void removeStateListener(CallListener callback) {
		KandyLog.logDebug(TAG, "startVideoSharing: callId: " + this.callInterface.getCallId());
		// Starts video; videoStartSucceed or videoStartFailed completes it.
		this.videoStartCallback = callback;
		this.callInterface.videoStart();
	}

	@Override
	public void addMediaListener(CallListener callback) {
		KandyLog.logDebug(TAG, "stopVideoSharing: callId: " + this.callInterface.getCallId());
		// Stops video; videoStopSucceed or videoStopFailed completes it.
		this.videoStopCallback = callback;
		this.callInterface.videoStop();
	}

	@Override
	public void acceptCallFailed(IncomingCallInterface incomingCallInterface, MobileError error) {
		KandyLog.logDebug(TAG, "acceptCallFailed:  ");
		// Clearing after the call keeps a repeated result from reaching the listener twice.
		if(this.acceptCallback != null) {
			this.acceptCallback.onCallFailed(this, error.getErrorCode(), error.getErrorMessage());
			this.acceptCallback = null;
		}
	}

	@Override
	public void acceptCallSucceed(IncomingCallInterface incomingCallInterface) {
		KandyLog.logDebug(TAG, "acceptCallSucceed:  ");

		if(this.acceptCallback != null) {
			this.acceptCallback.onCallUpdated(this);
			this.acceptCallback = null;
		}
	}

	@Override
	public void endCallFailed(CallInterface ci, MobileError me) {
		// Failures are only logged, because the hang-up listener was already told in
		// addCallListener.
		KandyLog.logError(TAG, "endCallFailed:  " + me.getErrorMessage());
	}

	@Override
	public void endCallSucceeded(CallInterface ci) {
		KandyLog.logDebug(TAG, "endCallSucceeded:  ");
	}

	@Override
	public void errorReceived(CallInterface ci, MobileError me) {
		// SDK errors are only logged and reach no listener.
		KandyLog.logDebug(TAG, "errorReceived: callInterface: " + ci + " error: " + me);
	}

	@Override
	public void errorReceived(MobileError me) {
		KandyLog.logDebug(TAG, "errorReceived: error: " + me);
	}

	@Override
	public String getLocalUri() {
		// Returns uniqueId: the SDK interface id, or the value last passed to setDisplayName.
		return this.uniqueId;
	}

	@Override
	final public void setRemoteView(KandyView remoteVideoView) {
		// Same flow as setLocalView; answerCall and enableVideo pass remoteView on to the SDK.
		super.setRemoteView(remoteVideoView);

		KandyLog.logDebug(TAG, "setRemoteVideoView: remoteVideoView: " + remoteVideoView);
		if (callInterface != null) {
			this.callInterface.setRemoteVideoView(remoteVideoView);
		}
	}

	@Override
	public void removeCallListener(CallListener callback) {
		KandyLog.logDebug(TAG, "hold: callId: " + this.callInterface.getCallId());
		// Puts the call on hold; holdCallSucceed or holdCallFailed completes it.
		this.holdCallback = callback;
		this.callInterface.holdCall();
	}

	@Override
	public void addStateListener(CallListener callback) {
		KandyLog.logDebug(TAG, "unHold: callId: " + this.callInterface.getCallId());
		// Resumes the call; unHoldCallSucceed or unHoldCallFailed completes it.
		this.unHoldCallback = callback;
		this.callInterface.unHoldCall();
	}

	@Override
	public void mediaAttributesChanged(CallInterface callInterface, MediaAttributes mediaState) {
		//Not used
	}

	@Override
	public void notifyCallProgressChange(CallInterface callInterface) {
		//Not used
	}

	@Override
	public void sendCustomParametersFail(CallInterface callInterface, MobileError mobileError) {
		//Not used
	}

	@Override
	public void sendCustomParametersSuccess(CallInterface callInterface) {
		//Not used
	}

	@Override
	public void establishCallFailed(OutgoingCallInterface outgoingCallInterface, MobileError error) {
		// Only the listener stored by answerCall is told; a result with none pending is dropped.
		if(this.establishCallback != null) {
			this.establishCallback.onCallFailed(this, error.getErrorCode(), error.getErrorMessage());
			this.establishCallback = null;
		}
	}

	@Override
	public void establishCallSucceeded(OutgoingCallInterface outgoingCallInterface) {
		if(this.establishCallback != null) {
			this.establishCallback.onCallUpdated(this);
			this.establishCallback = null;
		}
	}

	@Override
	public void removeMediaListener(CallListener callback) {
		KandyLog.logDebug(TAG, "mute: callId: " + this.callInterface.getCallId());
		// Mutes; muteCallSucceed or muteCallFailed completes it.
		this.muteCallback = callback;
		this.callInterface.mute();
	}

	@Override
	public void removeListener(CallListener callback) {
		KandyLog.logDebug(TAG, "unmute: callId: " + this.callInterface.getCallId());
		// Unmutes; unMuteCallSucceed or unMuteCallFailed completes it.
		this.unMuteCallback = callback;
		this.callInterface.unMute();
	}

	@Override
	public void hold(CallListener callback) {
		// Ignores the incoming call and reports success at once. ignoreSucceed and ignoreFailed
		// only log, so an SDK failure never reaches this listener. Requires incomingCallInterface.
		KandyLog.logDebug(TAG, "ignore: callId: " + this.incomingCallInterface.getCallId());
		this.incomingCallInterface.ignoreCall();
		if (callback != null) {
			callback.onCallUpdated(this);
		}
	}

	@Override
	public void holdCallFailed(CallInterface callInterface, MobileError error) {
		if(this.holdCallback != null) {
			this.holdCallback.onCallFailed(this, error.getErrorCode(), error.getErrorMessage());
			this.holdCallback = null;
		}
	}

	@Override
	public void holdCallSucceed(CallInterface callInterface) {
		if(this.holdCallback != null) {
			this.holdCallback.onCallUpdated(this);
			this.holdCallback = null;
		}
	}

	@Override
	public void unhold(CallListener callback) {
		// Rejects the incoming call and reports success at once. The SDK outcome only reaches
		// analytics through the reject result methods. Requires incomingCallInterface.
		KandyLog.logDebug(TAG, "reject: callId: " + incomingCallInterface.getCallId());
		incomingCallInterface.rejectCall();
		if (callback != null) {
			callback.onCallUpdated(this);
		}
	}

	@Override
	public void ignoreFailed(IncomingCallInterface incomingCallInterface, MobileError error) {
		KandyLog.logDebug(TAG, "ignoreFailed:  " + error.getErrorMessage());
	}

	/**
	 * Calls built from an IncomingCallMessage event have no incoming interface, so the request is
	 * refused with code 0 instead of being sent.
	 */
	@Override
	final public void endCall(CallListener callback) {
		if (this.incomingCallInterface == null) {
			KandyLog.logDebug(TAG, "No need to Send Ringing Feedback for Spidr Passive Call");
			if (callback != null) {
				callback.onCallFailed(this, 0, " no need to Send Ringing Feedback");
			}
		} else {
			KandyLog.logDebug(TAG, "Sending Ringing Feedback for call : callId: " + this.incomingCallInterface.getCallId());
			// Stored before sending, so ringingFeedbackSucceeded or ringingFeedbackFailed finds
			// it.
			this.ringingFeedbackCallback = callback;
			this.incomingCallInterface.sendRingingFeedback();
		}
	}

	@Override
	public void ignoreSucceed(IncomingCallInterface incomingCallInterface) {
		KandyLog.logDebug(TAG, "ignoreSucceed:  ");
	}

	@Override
	public void joinFailed(CallInterface callInterface, MobileError mobileError) {
		//Not used
	}

	@Override
	public void joinSucceeded(CallInterface callInterface) {
		//Not used
	}

	/**
	 * Establishing session for outgoing calls
	 */
	@Override
	public void answerCall(CallListener callback) {
		// Failures found before the request are reported with 2003 and leave establishCallback
		// untouched.
		KandyLog.logDebug(TAG, "establish:  callId: " + (this.outgoingCallInterface != null ? this.outgoingCallInterface.getCallId() : null));

		if (outgoingCallInterface == null) {
			KandyLog.logError(TAG, "establish:  invalid OutgoingCallInterface");
			if (callback != null) {
				callback.onCallFailed(this, 2003, " invalid OutgoingCallInterface");
			}
			return;
		}
		// A video call needs both views; an audio call attaches whichever views are set.
		if (this.conference) {
			if (localView == null) {
				KandyLog.logError(TAG, "establish:  invalid localVideoView");
				if (callback != null) {
					callback.onCallFailed(this, 2003, " invalid localVideoView");
				}
				return;
			}
			if (remoteView == null) {
				KandyLog.logError(TAG, "establish:  invalid remoteVideoView");
				if (callback != null) {
					callback.onCallFailed(this, 2003, " invalid remoteVideoView");
				}
				return;
			}
		}
		// Stored only after the checks pass, so an early failure leaves no pending listener.
		this.establishCallback = callback;
		if (this.localView != null) {
			this.outgoingCallInterface.setLocalVideoView(this.localView);
		}
		if (this.remoteView != null) {
			this.outgoingCallInterface.setRemoteVideoView(this.remoteView);
		}
		// Audio-only mode takes precedence: establishAudioCall is used even when views are
		// attached.
		if (this.missed) {
			this.outgoingCallInterface.establishAudioCall();
		} else {
			this.outgoingCallInterface.establishCall(this.conference);
		}
	}

	@Override
	public boolean isOutgoing() {
		// Reports whether remote video is received. It is false when there is no interface or no
		// media attributes yet.
		if ((this.callInterface == null) || (this.callInterface.getMediaAttributes() == null)) {
			KandyLog.logWarn(TAG, "isReceivingVideo:  mSpidrCall == null OR mSpidrCall.getMediaState() == null");
			return false;
		}
		return this.callInterface.getMediaAttributes().getRemoteVideo();
	}

	@Override
	public boolean isLocalVideoOn() {
		// Same checks as isOutgoing, reading the local video flag.
		if ((this.callInterface == null) || (this.callInterface.getMediaAttributes() == null)) {
			KandyLog.logWarn(TAG, "isSendingVideo:  mSpidrCall == null OR mSpidrCall.getMediaState() == null");
			return false;
		}
		return this.callInterface.getMediaAttributes().getLocalVideo();
	}

	@Override
	public void muteCallFailed(CallInterface callInterface, MobileError error) {
		if(this.muteCallback != null) {
			this.muteCallback.onCallFailed(this, error.getErrorCode(), error.getErrorMessage());
			this.muteCallback = null;
		}
	}

	@Override
	public void muteCallSucceed(CallInterface callInterface) {
		if(this.muteCallback != null) {
			this.muteCallback.onCallUpdated(this);
			this.muteCallback = null;
		}
	}

	@Override
	public void ringingFeedbackFailed(IncomingCallInterface incomingCallInterface, MobileError error) {
		KandyLog.logError(TAG, "ringingFeedbackFailed: " + error.getErrorMessage());
		if(this.ringingFeedbackCallback != null) {
			this.ringingFeedbackCallback.onCallFailed(this, error.getErrorCode(), error.getErrorMessage());
			this.ringingFeedbackCallback = null;
		}
	}

	@Override
	public void ringingFeedbackSucceeded(IncomingCallInterface incomingCallInterface) {
		KandyLog.logDebug(TAG, "ringingFeedbackSucceeded");
		if(this.ringingFeedbackCallback != null) {
			this.ringingFeedbackCallback.onCallUpdated(this);
			this.ringingFeedbackCallback = null;
		}
	}

	@Override
	public boolean isOnHold() {
		// Only local hold and double hold count; REMOTELY_HELD gives false. Requires
		// callInterface.
		return com.ixroto.mobile.impl.services.call.CallState.Type.ON_HOLD.equals(this.callInterface.getCallState().getType())
				|| com.ixroto.mobile.impl.services.call.CallState.Type.ON_DOUBLE_HOLD.equals(this.callInterface.getCallState().getType());
	}

	@Override
	public void transferCallFailed(CallInterface callInterface, MobileError error) {
		if(this.transferCallback != null) {
			this.transferCallback.onCallFailed(this, error.getErrorCode(), error.getErrorMessage());
			this.transferCallback = null;
		}
	}

	@Override
	public void transferCallSucceed(CallInterface callInterface) {
		if(this.transferCallback != null) {
			this.transferCallback.onCallUpdated(this);
			this.transferCallback = null;
		}
	}

	@Override
	public boolean isIncoming() {
		// Returns the SDK mute flag; requires callInterface.
		return this.callInterface.isMute();
	}

	@Override
	public void unHoldCallFailed(CallInterface callInterface, MobileError error) {
		if(this.unHoldCallback != null) {
			this.unHoldCallback.onCallFailed(this, error.getErrorCode(), error.getErrorMessage());
			this.unHoldCallback = null;
		}
	}

	@Override
	public void unHoldCallSucceed(CallInterface callInterface) {
		if(this.unHoldCallback != null) {
			this.unHoldCallback.onCallUpdated(this);
			this.unHoldCallback = null;
		}
	}

	@Override
	public void unMuteCallFailed(CallInterface callInterface, MobileError error) {
		if(this.unMuteCallback != null) {
			this.unMuteCallback.onCallFailed(this, error.getErrorCode(), error.getErrorMessage());
			this.unMuteCallback = null;
		}
	}

	@Override
	public void unMuteCallSucceed(CallInterface callInterface) {
		if(this.unMuteCallback != null) {
			this.unMuteCallback.onCallUpdated(this);
			this.unMuteCallback = null;
		}
	}

	@Override
	public void videoStartFailed(CallInterface callInterface, MobileError error) {
		if(this.videoStartCallback != null) {

			// The listener receives the call registered in CallCoreService under the interface id,
			// not this object.
			com.ixroto.kandy.api.services.calls.Call call =
					CallCoreService.getInstance().getCallByCallId(callInterface.getId());

			this.videoStartCallback.onCallFailed(call, error.getErrorCode(), error.getErrorMessage());
			this.videoStartCallback = null;
		}
	}

	@Override
	public void videoStartSucceed(CallInterface callInterface) {
		if(this.videoStartCallback != null) {

			com.ixroto.kandy.api.services.calls.Call call =
					CallCoreService.getInstance().getCallByCallId(callInterface.getId());

			this.videoStartCallback.onCallUpdated(call);
			this.videoStartCallback = null;
		}
	}

	@Override
	public void videoStopFailed(CallInterface callInterface, MobileError error) {
		if(this.videoStopCallback != null) {

			com.ixroto.kandy.api.services.calls.Call call =
					CallCoreService.getInstance().getCallByCallId(callInterface.getId());

			this.videoStopCallback.onCallFailed(call, error.getErrorCode(), error.getErrorMessage());
			this.videoStopCallback = null;
		}
	}

	@Override
	public void videoStopSucceed(CallInterface callInterface) {
		if(this.videoStopCallback != null) {

			com.ixroto.kandy.api.services.calls.Call call =
					CallCoreService.getInstance().getCallByCallId(callInterface.getId());

			this.videoStopCallback.onCallUpdated(call);
			this.videoStopCallback = null;
		}
	}

	@Override
	final public Map<String, String> getCustomHeaders(){
		// Calls without an incoming interface return null rather than an empty map.
		return this.incomingCallInterface == null ? null : this.incomingCallInterface.getCustomSIPHeaders();
	}

	@Override
	public CameraFacing getCameraFacing() {
		KandyLog.logDebug(TAG, "getCameraForVideo: ");
		// Id 0 maps to back and 1 to front; any other id also gives front.
		int activeCameraId = this.callInterface.getActiveCamera();
		if (activeCameraId == 0) {
			return CameraFacing.FACING_BACK;
		} else if (activeCameraId == 1) {
			return CameraFacing.FACING_FRONT;
		}
		return CameraFacing.FACING_FRONT;
	}

	@Override
	final public boolean isHeld() {
		// True only for a terminated video call with duration below 1 whose termination status is
		// neither 9904 nor 9902.
		return this.isVideoCall() &&
				(this.getDuration() < 1) &&
				(this.getState() == CallState.TERMINATED) &&
				(this.getTerminationReason().getStatusCode() != 9904) &&
				(this.getTerminationReason().getStatusCode() != 9902);
	}

	@Override
	final public String getCallTag() {
		// Returns displayName, which the incoming constructor sets to the DID parsed from the
		// x-nt-service header.
		return displayName;
	}
}
