package com.ixroto.mobile.impl.services.call;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.ixroto.mobile.NotificationEngine;
import com.ixroto.mobile.api.services.call.CallApplicationListener;
import com.ixroto.mobile.api.services.call.CallInterface;
import com.ixroto.mobile.api.services.call.ProcessListener;
import com.ixroto.mobile.api.services.call.RTPStatisticsHandler;
import com.ixroto.mobile.api.services.call.Snapshot;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.api.utilities.VideoViewType;
import com.ixroto.mobile.api.utilities.exception.MobileException;
import com.ixroto.mobile.core.restmanager.RestResponse;
import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.core.webrtc.WebRTCCall;
import com.ixroto.mobile.core.webrtc.WebRTCCallInterface;
import com.ixroto.mobile.core.webrtc.WebRTCCallManager;
import com.ixroto.mobile.core.webrtc.WebRTCStatisticsHandler;
import com.ixroto.mobile.core.webrtc.WebRTCVideoSnaphot;
import com.ixroto.mobile.core.webrtc.utils.WebRTCMediaState;
import com.ixroto.mobile.core.webrtc.view.VideoView;
import com.ixroto.mobile.impl.services.call.adapters.RequestAdapterFactory;
import com.ixroto.mobile.impl.services.call.operations.CallUpdateOperation;
import com.ixroto.mobile.impl.services.call.operations.ConsultativeTransferOfferOperation;
import com.ixroto.mobile.impl.services.call.operations.DisposeCallOperation;
import com.ixroto.mobile.impl.services.call.operations.EndCallOperation;
import com.ixroto.mobile.impl.services.call.operations.HoldLocalOfferOperation;
import com.ixroto.mobile.impl.services.call.operations.OperationExecutor;
import com.ixroto.mobile.impl.services.call.operations.SendCustomParametersOperation;
import com.ixroto.mobile.impl.services.call.operations.TransferOfferOperation;
import com.ixroto.mobile.impl.services.call.operations.UnholdLocalOfferOperation;
import com.ixroto.mobile.impl.services.call.operations.VideoStartLocalOfferOperation;
import com.ixroto.mobile.impl.services.call.operations.VideoStopLocalOfferOperation;
import com.ixroto.mobile.impl.utilities.Config;
import com.ixroto.mobile.impl.utilities.concurency.ThreadManager;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.StatsReport;

/**
 * This class is base class for call representation
 *
 */
public abstract class Call implements CallInterface, WebRTCCallInterface {

	private static final String TAG = "Call";
	private PropertyChangeSupport propertyChangeSupport;
	protected String id = UUID.randomUUID().toString();
	protected WebRTCCall webRTCCall;
	private String callId = null;
	protected String remoteSDP = null;
	protected OperationExecutor operationExecutor;
	protected CallServiceThreadDispatcher threadDispatcher;
	protected VideoView localVideoView;
	protected VideoView remoteVideoView;
	private Timer auditTimer = null;
	private String callerName = "";
	private String calleeAddress;
	private String callerAddress;
	private CallState callState = null;
	private boolean shouldICERestart=false;
	
	public MediaAttributes preferedMediaAttributes = new MediaAttributes();
	private MediaAttributes mediaAttributes = new MediaAttributes();
	/**
	 * Timestamp of call creation, used to measure elapsed times of call events
	 */
	private long callCreateTime;
	private boolean muted;
	/**
	 * Indicate if call contains voice stream
	 */
	private boolean isVoiceEnabled;
	/**
	 * Indicate if call contains video stream
	 */
	private boolean isVideoEnabled;

	private Map<String, String> customParameters;

	/**
	 * Reference to Callback listener
	 */
	protected CallApplicationListener callApplicationInterface;

	/**
	 * Used for manipulating ICE candidates
	 */
	protected IceCandidateSender iceSender;

	/**
	 * Individual Call can not exist without parent CallService
	 */
	private CallServiceBase callService;

	/**
	 * Creates call object
	 */
	Call() {
		// Every call starts INITIAL with status 9900, which setCallState treats as the default
		// code.
		callState = new CallState(CallState.Type.INITIAL,
				"Reason not provided", 9900);
		propertyChangeSupport = new PropertyChangeSupport(this);
		operationExecutor = new OperationExecutor();
		threadDispatcher = CallServiceThreadDispatcher.getInstance();
		// callId is always null at this point. The ICE sender gets its real session id through
		// setCallId.
		iceSender = new IceCandidateSender(callId);
	}

	/**
	 * Creates call object
	 * 
	 * @param callId
	 */
	Call(String callId) {
		// A null callId keeps the random UUID, so id is never null. id is the local identifier,
		// and callId is the server session id set later.
		this();
		if (callId != null) {
			this.id = callId;
		}
	}

	/**
	 * Starts periodic sending of call audit. The call is disposed when the
	 * server does not know the call or when audit fails repeatedly.
	 */
	public void initializeSendingAudit() {

		// A running audit timer is kept, so repeated IN_CALL transitions never stack a second
		// timer.
		if (auditTimer != null) {
			return;
		}

		// If audit is disabled or the frequency is zero or negative, no timer is created and only
		// a warning is logged.
		if (Config.isAudit && Config.auditFrequence > 0) {
			// auditFrequence is in seconds and Timer needs milliseconds, so a value of 30 gives
			// 30000.
			final int auditPeriod = Config.auditFrequence * 1000;
			final AtomicInteger failCount = new AtomicInteger(0);

			auditTimer = new Timer();
			TimerTask auditTask = new TimerTask() {

				@Override
				public void run() {

					String responseCallbackType = "CallService.CallAuditResponse";
					String restOperatationName = "callControlResponse";

					// Anonymous logins send the audit under the callMeResponse operation name. All
					// other login types use callControlResponse.
					if (Config.loginType == Constants.LoginType.REGULAR_ANONYMOUS
							|| Config.loginType == Constants.LoginType.TOKEN_BASED_ANONYMOUS) {
						restOperatationName = "callMeResponse";
					}

					RequestAdapterFactory
							.createRequestAdapter()
							.sendAuditCallRequest(
									Call.this,
									new RestResponseHandler(
											restOperatationName,
											responseCallbackType) {

										@Override
										public void onFail(MobileError error) {
											LogManager
													.log(Constants.LogLevel.ERROR,
															TAG,
															"Audit send failed!: "
																	+ error.getErrorMessage()
																	+ " Code:"
																	+ error.getErrorCode()
																	+ " callId: "
																	+ Call.this.getCallId());
									
											// Code 42 is handled as the server not knowing the
											// call, as the log below names it. The call is
											// disposed at once and the failure counter is skipped.
											if (error.getErrorCode() == 42) {
												LogManager
														.log(Constants.LogLevel.WARNING,
																TAG,
																"Ending call since audit returns REST_RESOURCE_IDENTIFIER_DOES_NOT_EXIST. Error: "
																		+ error.getErrorMessage()
																		+ " Error Code:"
																		+ error.getErrorCode());
												Call.this
														.dispose(new CallState(
																CallState.Type.ENDED,
																"Call does not exist on server",
																9906));
											} else if (failCount
													.incrementAndGet() > 1) {
												LogManager
														.log(Constants.LogLevel.WARNING, TAG,
																"Ending call because of audit error, FailCount:"
																		+ failCount.get());
												Call.this
														.dispose(new CallState(
																CallState.Type.ENDED,
																"Audit could not be sent within interval",
																9906));
											} 
										}

										@Override
										public void onFinish(
												RestResponse restResponse) {
											failCount.set(0);
											LogManager
													.log(Constants.LogLevel.TRACE,
															TAG,
															"Audit sent successfully  callId: "
																	+ Call.this
																			.getCallId());
										}

									});
				}
			};

			LogManager.log(Constants.LogLevel.TRACE, TAG,
					"Initializing send call audit ");
			// The first audit goes out immediately (delay 0), and then one goes out every
			// auditPeriod milliseconds on the Timer thread.
			auditTimer.schedule(auditTask, 0, auditPeriod);
		} else {
			LogManager
					.log(Constants.LogLevel.WARNING, TAG,
							"Call audit can not be initialized. because of audit configuration ");
		}
	}

	/**
	 * Stops call audit
	 */
	public void stopAudit() {
		if (auditTimer != null) {
			LogManager.log(Constants.LogLevel.TRACE, TAG,
					"Stopping send call audit ");
			auditTimer.cancel();
			// The field is cleared so a later initializeSendingAudit can start a fresh timer.
			auditTimer = null;
		}

	}

	protected CallApplicationListener getCallApplicationInterface() {
		return callApplicationInterface;
	}

	public CallApplicationListener getCallApplicationListener() {
		return callApplicationInterface;
	}

	protected void setCallApplicationInterface(
			CallApplicationListener callApplication) {
		this.callApplicationInterface = callApplication;
	}

	/**
	 * Notify the call about new ICE candidate
	 * 
	 * @param iceCandidate
	 *            JSONObject with ice candidate information
	 */
	@Override
	public void onIceCandidate(JSONObject iceCandidate) {
		LogManager.log(Constants.LogLevel.TRACE, TAG,
				"Ice candidate received from PCObserverTrickle");
		// While an incoming call is INITIAL or RINGING its candidates are dropped, not queued, so
		// nothing here replays them after answer.
		if ((this instanceof IncomingCall)
				&& (callState.getType() == CallState.Type.INITIAL || callState.getType() == CallState.Type.RINGING)) {
			// Candidates of an incoming call are not sent before it is answered
			return;
		}
		iceSender.queueCandidate(iceCandidate);
		LogManager.log(Constants.LogLevel.TRACE, TAG,
				"Ice candidate received added to ICESender");
	}

	/**
	 * Notify webRTC about new ICE candidates
	 * 
	 * @param array
	 *            list with ICE candidates
	 */
	public void addIceCandidate(ArrayList<HashMap<String, Object>> array) {
		this.webRTCCall.addIceCandidate(array);
	}

	/**
	 * Check if user can send voice streams
	 */
	@Override
	public boolean isVoiceEnabled() {
		return isVoiceEnabled;
	}

	/**
	 * Check if user can send video stream
	 */
	@Override
	public boolean isVideoEnabled() {
		return isVideoEnabled;
	}

	/**
	 * Check if user can receive video stream.
	 * 
	 * @return boolean if user can receive video stream
	 */
	@Override
	public boolean canReceiveVideo() {
		// Without a remote SDP, receiving video is reported as impossible.
		if (this.remoteSDP == null) {
			return false;
		} else {
			// DOTALL lets the match cross lines. (?!m=) keeps it inside the video media section,
			// so a sendrecv or sendonly attribute in a later section does not count. When the
			// remote side sends, the local side can receive.
			Pattern pattern = Pattern
					.compile(
							"m=video(?:(?!m=).)*a=(sendrecv|sendonly)(?:\\r|\\n)",
							Pattern.DOTALL);
			Matcher matcher = pattern.matcher(this.remoteSDP);
			return matcher.find();
		}
	}

	/**
	 * Checks if user can send video stream.
	 * 
	 * @return boolean if user can send video stream
	 */
	@Override
	public boolean canSendVideo() {
		// With no remote SDP yet, nothing restricts sending, so true is returned. Otherwise the
		// remote video section must be sendrecv or recvonly.
		if (this.remoteSDP == null || this.remoteSDP.equals("")) {
			return true;
		} else {
			Pattern pattern = Pattern
					.compile(
							"m=video(?:(?!m=).)*a=(sendrecv|recvonly)(?:\\r|\\n)",
							Pattern.DOTALL);
			Matcher matcher = pattern.matcher(this.remoteSDP);
			return matcher.find();
		}
	}

	/**
	 * Get Camera information of active camera
	 */
	@Override
	public int getActiveCamera() {
		return this.webRTCCall.getCurrentCameraPosition();
	}

	/**
	 * Get resolution information of active camera
	 */
	@Override
	public Camera.Size getCameraResolution() {
		return this.webRTCCall.getCurrentVideoResolution();
	}

	/**
	 * Called when the ICE connection state changes
	 */
	@Override
	public void didChangeIceConnectionState(
			final WRTCConnectionState iceConnectionState) {
		
		// We should restart ICE only when NS is connected and iceConnectionState == FAILED
		this.shouldICERestart = (iceConnectionState == WRTCConnectionState.FAILED);
		
		// While the notification channel is down, the flag stays set so a later restartICE call
		// can still act on the failure.
		if (this.shouldICERestart && NotificationEngine.getInstance().isConnected()) {
			restartICE();
		}
	}

	/**
	 * Initiate ICE restart
	 */
	public void restartICE() {

		// ICE is restarted only after the ICE connection failed
		if(this.shouldICERestart){			
			// The restart goes through the same operation queue as hold, unhold and video changes.
			CallUpdateOperation callUpdateOperation = new CallUpdateOperation(this,true);
			this.operationExecutor.addOperationToQueue(callUpdateOperation);
		}else{
			LogManager
				.log(Constants.LogLevel.TRACE, TAG,
						"Restart has been triggered but condition is not valid for ICE restart"+ this.getCallId());
		}
	}

	/**
	 * Pause hook for background functionality; does nothing here.
	 */
	public boolean paused() {
		return false;
	}

	/**
	 * Resume hook for foreground functionality; does nothing here.
	 */
	public boolean resumed() {
		return false;
	}

	/**
	 * Set view which will render local video
	 * 
	 * @param view
	 *            VideoView which will render local video
	 */
	@Override
	public void setLocalVideoView(final VideoView view) {
		threadDispatcher.dispatchTask(new Runnable() {

			@Override
			public void run() {
				LogManager.log(Constants.LogLevel.TRACE,
						TAG, "Setting local view for call " + getCallId());
				// We save local video view reference for possible operations
				// like orientation change, camera change ...
				localVideoView = view;

				// Delegate to WebRTC
				webRTCCall.setLocalVideoView(view);
			}
		});
	}

	/**
	 * Set view which will render remote video
	 * 
	 * @param view
	 *            VideoView which will render remote video
	 */
	@Override
	public void setRemoteVideoView(final VideoView view) {
		threadDispatcher.dispatchTask(new Runnable() {

			@Override
			public void run() {
				LogManager.log(Constants.LogLevel.TRACE,
						TAG, "Setting remote view for call " + getCallId());
				// We save remote video view reference for possible operations
				// like orientation change, camera change ...
				remoteVideoView = view;

				// Delegate to WebRTC
				webRTCCall.setRemoteVideoView(view);
			}
		});
	}

	/**
	 * Bring a video renderer view to front.
	 * 
	 * @param viewType
	 *            Tells which video view type i.e. primary or recorder to be
	 *            displayed
	 * 
	 */
	@Override
	public void bringVideoViewToFront(final VideoViewType viewType) {
		threadDispatcher.dispatchTask(new Runnable() {

			@Override
			public void run() {
				LogManager.log(Constants.LogLevel.TRACE,
						TAG,
						"Bringing the " + String.valueOf(viewType)
								+ "view to front");
				webRTCCall.bringVideoViewToFront(viewType);
			}
		});
	}

	/**
	 * Returns the id of current video view display on front.
	 * 
	 * @return {@link VideoViewType}
	 */
	@Override
	public VideoViewType getVideoViewOnFront() {
		return webRTCCall.getVideoViewOnFront();
	}

	/**
	 * Sends DTMF
	 * 
	 * @param c 0-9, *, #, A-D
	 * @return boolean if dtmf is sent
	 */
	@Override
	public boolean sendDTMF(char c) {
		return webRTCCall.sendDTMF(c);
	}

	/**
	 * Ask for hold
	 */
	@Override
	public void holdCall() {
		this.threadDispatcher.dispatchTask(new Runnable() {

			@Override
			public void run() {
				LogManager.log(Constants.LogLevel.TRACE, TAG,
						"holdCall is called for call " + getCallId());
				HoldLocalOfferOperation holdLocalOfferOperation = new HoldLocalOfferOperation(
						Call.this);
				Call.this.operationExecutor
						.addOperationToQueue(holdLocalOfferOperation);
			}
		});
	}

	/**
	 * Ask for unhold
	 */
	@Override
	public void unHoldCall() {
		this.threadDispatcher.dispatchTask(new Runnable() {

			@Override
			public void run() {
				LogManager.log(Constants.LogLevel.TRACE, TAG,
						"unHoldCall is called for call " + getCallId());
				// Unhold offers the preferred audio and video flags. Because mute sets the
				// preferred audio to false, a call muted before hold stays muted after unhold.
				UnholdLocalOfferOperation holdLocalOfferOperation = new UnholdLocalOfferOperation(
						Call.this, preferedMediaAttributes.getLocalAudio(),
						preferedMediaAttributes.getLocalVideo());
				Call.this.operationExecutor
						.addOperationToQueue(holdLocalOfferOperation);
			}
		});
	}

	/**
	 * Ask to change the resolution
	 * 
	 * @param width
	 * @param height
	 */
	@Override
	public void changeVideoResolution(final int width, final int height) {
		threadDispatcher.dispatchTask(new Runnable() {

			@Override
			public void run() {
				webRTCCall.changeVideoResolution(width, height);
			}
		});
	}

	/**
	 * Called when the WebRTC media state changes
	 */
	@Override
	public void webRTCMediaStateChanged(WebRTCMediaState webRTCMediaState) {
		// Notify about new state only when call is already established
		// and mediaAttributes can change

		if (this.mediaAttributes.isEqualToCurrentMediaAttributes(webRTCMediaState) == false) {
			if (this instanceof IncomingCall) {
				if (this.callState.getType() == CallState.Type.RINGING) {
					// Disabled notifications for incoming calls without connection established
					return;
				}
				if (this.callState.getType() == CallState.Type.INITIAL) {
					// Disabled notifications for incoming calls without connection established
					return;
				}
			}

			// If something changed then notify AppCallback.
			this.mediaAttributes = new MediaAttributes(webRTCMediaState);

			threadDispatcher.dispatchNotification(new Runnable() {
				public void run() {
					// Call callApplication callback with actual values.
					getCallApplicationInterface().mediaAttributesChanged(
							Call.this, new MediaAttributes(mediaAttributes));
				}
			});
		}
	}

	@Override
	public void additionalInfo(String action, String type, long timestamp) {
		final Map<String, String> data = new HashMap<>();

		data.put("action", action);
		data.put("type", type);
		data.put("callId", this.getId());
		// The timestamp is stored as text, and dumpDetailedInfo parses it back from this key.
		data.put("time", Long.toString(timestamp));

		dumpDetailedInfo(data);

		threadDispatcher.dispatchNotification(new Runnable() {
			@Override
			public void run() {
				getCallApplicationInterface().callAdditionalInfoChanged(
						Call.this, data);
			}
		});
	}

	private void dumpDetailedInfo(Map<String, String> data) {
		long millis;
		String action;
		String type;
		String callId;
		// The time key is always filled by additionalInfo, so it parses as a long.
		millis = Long.parseLong(data.get("time"));
		action = data.get("action");
		type = data.get("type");
		callId = data.get("callId");

		// The elapsed-time base is reset on call creation or an incoming call. For example, a
		// create at 1000 followed by a ringing event at 3500 logs 2500. Before either event the
		// base is 0, and the raw timestamp is logged.
		if (type.equals("callCreate") || type.equals("incomingCall")) {
			callCreateTime = millis;
		}

		long result = millis - callCreateTime;

		LogManager.log(Constants.LogLevel.INFO, TAG, "Time from creating call"
				+ " till " + type + " is " + result + "for callId" + callId);

		StringBuilder sb = new StringBuilder();

		sb.append("{");
		for (Map.Entry<String, String> entry : data.entrySet()) {
			sb.append(entry.getKey()).append(":").append(entry.getValue())
					.append(",\n");
		}

		sb.append("}");
		LogManager.log(Constants.LogLevel.TRACE, TAG, "Detailed info is "
				+ sb.toString());
	}

	/**
	 * Dispose call
	 */
	public void dispose(CallState callState) {
		LogManager.log(Constants.LogLevel.TRACE, TAG,
				"Disposing call " + getCallId());
		// The service reference is fetched again from the provider on every dispose, not kept from
		// construction.
		this.callService = CallServiceProvider.createCallService();
		if (this.callService != null) {
			this.callService.removeCall(this);
		}

		// Delegate call to disposing of WebRTC
		webRTCCall.dispose();
		// removeCall ran first, so this count no longer includes this call. Shared WebRTC sources
		// are released only when the last call goes away.
		if (callService == null || callService.getActiveCalls().count() == 0) {
			WebRTCCallManager.getInstance().releaseSources();
		}

		this.localVideoView = null;
		this.remoteVideoView = null;
		iceSender.stop();
		this.stopAudit();

		// The state is set last, so callStatusChanged reaches the app only after media, views, ICE
		// sending and audit are torn down. An ENDED state then blocks any further change.
		setCallState(callState);

		LogManager.log(Constants.LogLevel.TRACE, TAG, "Call is disposed!");
	}

	/**
	 * End the call without a reason
	 */
	@Override
	public void endCall() throws MobileException {
		// 9901 is the end code used for both reasonless and reasoned local ends. The false flag
		// records that no user reason was given.
		endCall(new CallState(CallState.Type.ENDED, "Reason not provided", 9901), false);
	}

	/**
	 * Queue the end call operation
	 * 
	 * @param endState
	 *            state the call ends with
	 * @param reasonProvided
	 *            true if the end reason was given by the user
	 */
	protected void endCall(final CallState endState, final boolean reasonProvided) throws MobileException {
		LogManager.log(Constants.LogLevel.TRACE, TAG,
				"endCall api triggered with callId:" + callId + " and call state: " + callState.getType());
		// The end operation is queued from ThreadManager, not the call's thread dispatcher used by
		// the other operations.
		ThreadManager.getInstance().dispatch(new Runnable() {

			@Override
			public void run() {
				LogManager.log(Constants.LogLevel.TRACE, TAG,
						"endCall is called for call " + getCallId());
				EndCallOperation endCallOperation = new EndCallOperation(
						Call.this, endState, true, reasonProvided);
				Call.this.operationExecutor
						.addOperationToQueue(endCallOperation);
			}
		});
	}

	/**
	 * End the call with the given reason
	 * 
	 * @param reason
	 *            end reason, or null for none
	 */
	@Override
	public void endCall(String reason) throws MobileException {
		// A null reason falls back to the reasonless end, so the false flag is kept.
		if (reason == null) {
			endCall();
			return;
		}
		endCall(new CallState(CallState.Type.ENDED, reason, 9901), true);
	}

	/**
	 * Add PropertyChangeListener for some ChangeListenerKey key.
	 */
	@Override
	public void addPropertyChangeListener(Constants.ChangeListenerKey key,
			PropertyChangeListener listener) {
		// Listeners are registered under the key's string form. They receive only events whose
		// property name equals that string, such as calleeAddress or callerAddress.
		propertyChangeSupport.addPropertyChangeListener(key.toString(),
				listener);
	}

	/**
	 * Ask for take a snapshot of local video
	 * 
	 * @param callback
	 */
	@Override
	public void takeLocalVideoSnapshot(
			final Snapshot.TakeSnapshotCallback callback) {
		// Snapshots need local video, and a call without it gets error 4013 right away.
		if (getMediaAttributes().getLocalVideo()) {
			webRTCCall
					.takeSnapshot(new WebRTCVideoSnaphot.WebRTCVideoSnaphotCreationCallback() {
						@Override
						public void onCreation(
								WebRTCVideoSnaphot webRTCVideoSnaphot) {
							callback.onSuccess(VideoSnaphot
									.convert(webRTCVideoSnaphot));
						}
					});
		} else {
			callback.onError(new MobileError(
					Constants.ErrorCodes.WEBRTC_FAILURE,
					"Local video is not available. Cannot capture a snapshot."));
		}
	}

	/**
	 * Ask for RTP statistics of the call
	 * 
	 * @param handler
	 *            receives the statistics on the calling looper
	 */
	@Override
	public void getRTPStatistics(final RTPStatisticsHandler handler) {
		// The looper is captured on the calling thread before the work is dispatched. Reports are
		// converted on the reporting thread and delivered on this looper.
		final Looper looper = Looper.myLooper();
		final WebRTCStatisticsHandler statisticsHandler = new WebRTCStatisticsHandler() {

			@Override
			public void onReportReceived(StatsReport[] reports) {
				final CallStatistic[] statistics = new CallStatistic[reports.length];
				for (int i = 0; i < reports.length; i++) {
					StatsReport report = reports[i];
					statistics[i] = new CallStatistic(report.id, report.type,
							report.timestamp, report.values);
				}
				threadDispatcher.dispatchToThisLooper(looper, new Runnable() {
					@Override
					public void run() {
						handler.onReportReceived(statistics);
					}
				});
			}
		};
		threadDispatcher.dispatchTask(new Runnable() {

			@Override
			public void run() {
				webRTCCall.getRTPStatistics(statisticsHandler);
			}
		});
	}

	/**
	 * Will ask to mute the call.
	 */
	@Override
	public void mute() {
		threadDispatcher.dispatchTask(new Runnable() {

			@Override
			public void run() {
				LogManager.log(Constants.LogLevel.TRACE, TAG, "mute is called for call " + getCallId());
				// "Already muted" is judged from the current media attributes, not the muted flag.
				// The attributes come back as defaults once the call has ENDED.
				if (!getMediaAttributes().getLocalAudio()) {
					muteFailed(new MobileError(
							Constants.ErrorCodes.NOT_ALLOWED_METHOD_FAILURE,
							"current state is already mute"));
				} else if (getCallState().getType() == CallState.Type.IN_CALL
						|| getCallState().getType() == CallState.Type.REMOTELY_HELD) {
					if (!webRTCCall.setAudioEnabled(false)) {
						muteFailed(new MobileError(Constants.ErrorCodes.WEBRTC_FAILURE,
								"mute failed from webRTC"));
					} else {
						muteSucceeded();
					}
				} else {
					muteFailed(new MobileError(
							Constants.ErrorCodes.NOT_ALLOWED_METHOD_FAILURE,
							"mute is not suitable operation for current call state :"
									+ getCallState().getType()));
				}
			}
		});
	}

	/**
	 * Will ask to unmute the call.
	 */
	@Override
	public void unMute() {
		threadDispatcher.dispatchTask(new Runnable() {

			@Override
			public void run() {
				LogManager.log(Constants.LogLevel.TRACE, TAG,
						"unMute is called for call " + getCallId());
				if (getMediaAttributes().getLocalAudio()) {
					unMuteFailed(new MobileError(
							Constants.ErrorCodes.NOT_ALLOWED_METHOD_FAILURE,
							"current state is already unmute"));
				} else if (getCallState().getType() == CallState.Type.IN_CALL
						|| getCallState().getType() == CallState.Type.REMOTELY_HELD) {
					if (!webRTCCall.setAudioEnabled(true)) {
						unMuteFailed(new MobileError(
								Constants.ErrorCodes.WEBRTC_FAILURE,
								"unMute failed from webRTC"));
					} else {
						unMuteSucceeded();
					}
				} else {
					unMuteFailed(new MobileError(
							Constants.ErrorCodes.NOT_ALLOWED_METHOD_FAILURE,
							"unMute is not suitable operation for current call state :"
									+ getCallState().getType()));
				}
			}
		});
	}

	/**
	 * Start outgoing video if it is not enabled.
	 */
	@Override
	public void videoStart() {
		this.threadDispatcher.dispatchTask(new Runnable() {

			@Override
			public void run() {
				LogManager.log(Constants.LogLevel.TRACE, TAG,
						"videoStart is called for call " + getCallId());
				VideoStartLocalOfferOperation videoStartOperation = new VideoStartLocalOfferOperation(
						Call.this);
				Call.this.operationExecutor
						.addOperationToQueue(videoStartOperation);
			}
		});
	}

	/**
	 * Stop outgoing video if it is enabled.
	 */
	@Override
	public void videoStop() {
		this.threadDispatcher.dispatchTask(new Runnable() {

			@Override
			public void run() {
				LogManager.log(Constants.LogLevel.TRACE, TAG,
						"VideoStop is called for call " + getCallId());
				VideoStopLocalOfferOperation videoStopOperation = new VideoStopLocalOfferOperation(
						Call.this);
				Call.this.operationExecutor
						.addOperationToQueue(videoStopOperation);
			}
		});
	}

	/**
	 * It returns the current media attributes of the call.
	 * 
	 * @return MediaAttributes
	 */
	@Override
	public MediaAttributes getMediaAttributes() {
		// After ENDED, a fresh default instance is returned instead of the last known attributes.
		// Snapshot and mute checks then see defaults.
		if (this.getCallState().getType() == CallState.Type.ENDED) {
			return new MediaAttributes();
		} else {
			return this.mediaAttributes;
		}
	}

	/**
	 * It returns the calleeAddress of the call.
	 * 
	 * @return calleeAddress
	 */
	@Override
	public String getCalleeAddress() {
		return calleeAddress;
	}

	/**
	 * It returns the callerAddress of the call.
	 * 
	 * @return callerAddress
	 */
	@Override
	public String getCallerAddress() {
		return callerAddress;
	}

	/**
	 * It returns the callerName of the call.
	 * 
	 * @return callerName
	 */
	public String getCallerName() {
		return callerName;
	}

	/**
	 * It returns the callId of the call.
	 * 
	 * @return callId
	 */
	@Override
	public String getCallId() {
		return callId;
	}

	/**
	 * Get Call ID
	 * 
	 * @return String Call UUID
	 */
	@Override
	public String getId() {
		return id;
	}

	/**
	 * It returns the current state of the call.
	 * 
	 * @return CallState
	 */
	@Override
	public CallState getCallState() {
		return callState;
	}

	/**
	 * It returns the customParameters of the call.
	 * 
	 * @return customParameters
	 */
	@Override
	public Map<String, String> getCustomParameters() {
		return customParameters;
	}

	/**
	 * It sets calleeAddress of the call.
	 * 
	 * @param calleeAddress
	 */
	public void setCalleeAddress(String calleeAddress) {
		if (calleeAddress != null) {
			if (calleeAddress.equals(this.calleeAddress)) {
				return;
			}
			// The event fires before the field changes, so a listener that reads getCalleeAddress
			// during the event sees the old value. Null and unchanged values fire nothing.
			this.propertyChangeSupport.firePropertyChange("calleeAddress",
					this.calleeAddress, calleeAddress);
			this.calleeAddress = calleeAddress;
		}
	}

	/**
	 * It sets callerAddress of the call.
	 * 
	 * @param callerAddress
	 */
	public void setCallerAddress(String callerAddress) {
		if (callerAddress != null) {
			if (callerAddress.equals(this.callerAddress)) {
				return;
			}
			// As with the callee address, the event fires before the field is assigned. Null and
			// unchanged values are ignored.
			this.propertyChangeSupport.firePropertyChange("callerAddress",
					this.callerAddress, callerAddress);
			this.callerAddress = callerAddress;
		}
	}

	/**
	 * It sets callerName of the call.
	 * 
	 * @param callerName
	 */
	@Override
	public void setCallerName(String callerName) {
		this.callerName = callerName;
	}

	/**
	 * It sets callId of the call.
	 * 
	 * @param callId
	 * @return boolean True if call id is set, False if not
	 */
	public boolean setCallId(String callId) {
		// The WebRTC call and ICE sender get the id before the field is stored. The flush sends
		// candidates queued while no session id was known.
		webRTCCall.setCallId(callId);
		iceSender.setCallSessionId(callId);
		iceSender.scheduleFlush();
		this.callId = callId;

		// A blacklisted id is still stored, but a dispose is queued and false is returned so the
		// caller stops further setup.
		if (CallService.getInstance().isBlackListed(callId)) {
			LogManager.log(Constants.LogLevel.TRACE, TAG,
					"Call is in the black list it will be dispose, callId: "
							+ callId);
			DisposeCallOperation disposeCallOperation = new DisposeCallOperation(
					this, new CallState(CallState.Type.ENDED,
							"Ended by local user",
							9901), true);
			this.getOperationExecutor().addOperationToQueue(
					disposeCallOperation);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * It sets new callState of the call.
	 * 
	 * @param type
	 */
	public void setCallState(CallState.Type type) {
		setCallState(type, "Reason not provided",
				9900);
	}

	public void setCallState(CallState.Type type, String reason,
			String rawStatusCodeString) {
		// A null or non-numeric code keeps 9900. For example, "486" gives 486 and "abc" gives
		// 9900.
		int statusCode = 9900;

		if (rawStatusCodeString != null
				&& rawStatusCodeString.matches("^-?\\d{1,10}$")) {
			// Exception should never be raised here since we have a number that
			// is only 10 digits (to ensure we are less than Integer.MAX_VALUE
			// (2147483647)
			statusCode = Integer.parseInt(rawStatusCodeString);
		}

		setCallState(type, reason, statusCode);
	}

	public void setCallState(CallState.Type type, String reason, int statusCode) {

		// If you reach this If condition it means call is getting established
		if (type == CallState.Type.IN_CALL && callState.getType() != CallState.Type.ENDED) {
			// This runs for every IN_CALL request on a call not yet ENDED, before the state check
			// below. Repeated calls start no second timer because initializeSendingAudit returns
			// while auditTimer is set.
			initializeSendingAudit();
		}

		// Prevent call state from changing from ENDED state to any other state
		if ((callState.getType() != type && callState.getType() != CallState.Type.ENDED) || callState.getType() == CallState.Type.INITIAL) {

			LogManager.log(Constants.LogLevel.TRACE, TAG,
					"Setting call state " + type + " for call " + getCallId());

			// We create new callState because reference to such object can be
			// used in defined callback.
			final CallState newState = new CallState(type, reason, statusCode);
			// When notifying we should work with new state.
			callState.setType(type);
			callState.setReason(reason);
			callState.setStatusCode(statusCode);

			// The callback gets newState, a separate object. The in-place update of callState
			// above therefore cannot change what the app receives.
			threadDispatcher.dispatchNotification(new Runnable() {
				public void run() {
					callApplicationInterface.callStatusChanged(Call.this,
							newState);
				}
			});
		} else {
			LogManager.log(Constants.LogLevel.TRACE, TAG,
					"Discarding to set call state to " + type
							+ " because of current state is "
							+ callState.getType() + " for call " + getCallId());
		}
	}

	public void setCallState(CallState callState) {
		this.setCallState(callState.getType(), callState.getReason(),
				callState.getStatusCode());
	}

	public VideoView getRemoteVideoView() {
		return remoteVideoView;
	}

	public VideoView getLocalVideoView() {
		return localVideoView;
	}

	/**
	 * It returns the current operationExecutor for this call.
	 * 
	 * @return OperationExecutor
	 */
	public OperationExecutor getOperationExecutor() {
		return operationExecutor;
	}

	/**
	 * Get threadDispatcher
	 * 
	 * @return CallServiceThreadDispatcher
	 */
	public CallServiceThreadDispatcher getThreadDispatcher() {
		return threadDispatcher;
	}

	/**
	 * Ask to transfer the call to another call that user currently has
	 * 
	 * @param callInterface
	 *            to call
	 */
	@Override
	public void consultativeTransfer(final CallInterface callInterface) {
		threadDispatcher.dispatchTask(new Runnable() {
			@Override
			public void run() {
				LogManager.log(Constants.LogLevel.TRACE, TAG,
						"Consultative Transfer is triggered from call "
								+ getCallId());
				ConsultativeTransferOfferOperation transferOperation = new ConsultativeTransferOfferOperation(
						Call.this, callInterface);
				operationExecutor.addOperationToQueue(transferOperation);
			}
		});
	}

	/**
	 * Ask to Transfer call function
	 * 
	 * @param target
	 *            target number in string format.
	 */
	@Override
	public void transferCall(final String target) {

		threadDispatcher.dispatchTask(new Runnable() {
			@Override
			public void run() {
				LogManager.log(Constants.LogLevel.TRACE, TAG,
						"Transfer is triggered from call " + getCallId());
				TransferOfferOperation transferOperation = new TransferOfferOperation(
						Call.this, target);
				operationExecutor.addOperationToQueue(transferOperation);
			}
		});
	}

	private void muteSucceeded() {
		LogManager.log(Constants.LogLevel.TRACE, TAG,
				"Mute call succeeded local audio state :"
						+ getMediaAttributes().getLocalAudio());
		// The preferred audio flag is updated as well, so later unhold offers keep the call muted.
		this.muted = true;
		this.preferedMediaAttributes.setLocalAudio(false);
		this.threadDispatcher.dispatchCallback(new Runnable() {
			@Override
			public void run() {
				Call.this.callApplicationInterface.muteCallSucceed(Call.this);
			}
		}, this);
	}

	private void muteFailed(final MobileError error) {
		LogManager.log(Constants.LogLevel.ERROR, TAG,
				"Mute call can not be done. Error : " + error.getErrorMessage());
		this.threadDispatcher.dispatchCallback(new Runnable() {
			@Override
			public void run() {
				Call.this.callApplicationInterface
						.muteCallFailed(Call.this, error);
			}
		}, this);
	}

	private void unMuteSucceeded() {
		LogManager.log(Constants.LogLevel.TRACE, TAG,
				"unMute call succeeded local audio state :"
						+ getMediaAttributes().getLocalAudio());
		this.muted = false;
		// This restores preferred audio so later unhold offers include sending audio again.
		this.preferedMediaAttributes.setLocalAudio(true);
		this.threadDispatcher.dispatchCallback(new Runnable() {
			@Override
			public void run() {
				Call.this.callApplicationInterface
						.unMuteCallSucceed(Call.this);
			}
		}, this);
	}

	private void unMuteFailed(final MobileError error) {
		LogManager.log(Constants.LogLevel.ERROR, TAG,
				"unMute call can not be done. Error : "
						+ error.getErrorMessage());
		this.threadDispatcher.dispatchCallback(new Runnable() {
			@Override
			public void run() {
				Call.this.callApplicationInterface.unMuteCallFailed(Call.this,
						error);
			}
		}, this);
	}

	/**
	 * Is current call muted or not
	 * 
	 * @return true if call is muted, otherwise false
	 */
	@Override
	public boolean isMute() {
		return muted;
	}

	/**
	 * Set voice flag for this call
	 * 
	 * @param isVoiceEnabled
	 *            voice flag
	 */
	@Override
	public void setVoiceEnabled(boolean isVoiceEnabled) {
		this.isVoiceEnabled = isVoiceEnabled;
	}

	/**
	 * Set video flag for this call
	 * 
	 * @param isVideoEnabled
	 *            video flag
	 */
	@Override
	public void setVideoEnabled(boolean isVideoEnabled) {
		this.isVideoEnabled = isVideoEnabled;
	}

	/**
	 * Set custom parameters to call for parsing
	 * 
	 * @param customParameters
	 *            Map of string parameters
	 */
	@Override
	public void setCustomParameters(Map<String, String> customParameters) {
		this.customParameters = customParameters;
	}

	/**
	 * Send custom parameters to call for parsing
	 * 
	 * @param customParameters
	 *            Map of string parameters
	 */
	@Override
	public void sendCustomParameters(final Map<String, String> customParameters) {
		this.threadDispatcher.dispatchTask(new Runnable() {

			@Override
			public void run() {
				LogManager.log(Constants.LogLevel.TRACE, TAG,
						"sendCustomParameters is called for call " + getCallId());
				SendCustomParametersOperation sendCustomParametersOperation = new SendCustomParametersOperation(
						Call.this, customParameters);
				Call.this.operationExecutor
						.addOperationToQueue(sendCustomParametersOperation);
			}
		});
	}

	/**
	 * Set Camera device
	 * 
	 * @param direction
	 * @param resolution
	 */
	@Override
	public void setCaptureDevice(int direction, Camera.Size resolution,
			ProcessListener listener) {
		setCaptureDevice(direction, null, resolution, listener);
	}

	/**
	 * Set Camera device
	 * 
	 * @param useMediaProjectionIntent
	 *            media projection intent
	 */
	@Override
	public void setCaptureDevice(Intent useMediaProjectionIntent,
			ProcessListener listener) {
		setCaptureDevice(-1, useMediaProjectionIntent, null, listener);
	}

	private void setCaptureDevice(final int position,
			final Intent useMediaProjectionIntent,
			final Camera.Size resolution, final ProcessListener listener) {
		LogManager.log(Constants.LogLevel.TRACE, TAG,
				"setCaptureDevice for call " + getCallId());
		// The caller's looper is captured here so the listener runs back on the calling thread,
		// not on the dispatcher.
		final Looper looper = Looper.myLooper();
		threadDispatcher.dispatchTask(new Runnable() {

			@Override
			public void run() {

				// Only -1, 0 and 1 are accepted, and any other position fails with 4006.
				if ((position == -1) || (position == 0) || (position == 1)) {
					try {

						// Camera positions 0 and 1 are valid only without a projection intent.
						// Position 0 or 1 together with an intent falls through to the
						// invalid-parameter error.
						if ((position >= 0) && (useMediaProjectionIntent == null)) {
							// If preferedMediaAttributes says we are recording video then we should continue 
							// with video. Otherwise we set camera flag to false
							webRTCCall.setCaptureDevice(preferedMediaAttributes.getLocalVideo(), position, resolution, new CameraVideoCapturer.CameraSwitchHandler() {
								@Override
								public void onCameraSwitchDone(boolean b) {
									triggerSetCaptureDeviceCallback(listener, looper, null);
								}

								@Override
								public void onCameraSwitchError(String errorDescription) {
									LogManager.log(Constants.LogLevel.ERROR, TAG, errorDescription);
									triggerSetCaptureDeviceCallback(listener, looper, new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, errorDescription));
								}
							});
							return;
						} else if (position == -1) {
							webRTCCall.setCaptureDevice(useMediaProjectionIntent);
						} else {
							triggerSetCaptureDeviceCallback(listener, looper, new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, "Invalid setCaptureDevice parameter"));
							return;
						}
					} catch (MobileException mobileException) {
						triggerSetCaptureDeviceCallback(listener, looper, new MobileError(mobileException));
						return;
					}
				} else {
					LogManager.log(Constants.LogLevel.ERROR, TAG, "Invalid camera position, mobilesdk supports only front and back camera");
					triggerSetCaptureDeviceCallback(listener, looper, new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, "Invalid camera position."));
					return;
				}

				triggerSetCaptureDeviceCallback(listener, looper, null);
			}
		});

	}

	/**
	 * A null listener is allowed, and in that case the result is dropped.
	 */
	private void triggerSetCaptureDeviceCallback(final ProcessListener listener,
			final Looper looper, final MobileError error) {
		if (listener != null) {
			threadDispatcher.dispatchToThisLooper(looper, new Runnable() {
				@Override
				public void run() {
					if (error != null) {
						listener.onFailed(error);
					} else {
						listener.onSuccess();
					}
				}
			});
		}
	}


	/**
	 * Get WebRTC call
	 * 
	 * @return WebRTCCall which this call contains
	 */
	public WebRTCCall getWebRTCCall() {
		return webRTCCall;
	}

}
