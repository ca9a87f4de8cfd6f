package com.ixroto.mobile.core.webrtc;

import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;

import com.ixroto.mobile.api.utilities.CallReceiveBandwidthLimit;
import com.ixroto.mobile.api.utilities.Configuration;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.Constants.LogLevel;
import com.ixroto.mobile.api.utilities.ICEOptions;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.api.utilities.VideoViewType;
import com.ixroto.mobile.api.utilities.exception.MobileException;
import com.ixroto.mobile.core.webrtc.report.ReportParser;
import com.ixroto.mobile.core.webrtc.sdp.SDPActions;
import com.ixroto.mobile.core.webrtc.sdp.SDPActions.SDPAction;
import com.ixroto.mobile.core.webrtc.sdp.SDPLevel;
import com.ixroto.mobile.core.webrtc.sdp.SDPParser;
import com.ixroto.mobile.core.webrtc.utils.Utils;
import com.ixroto.mobile.core.webrtc.utils.WebRTCMediaState;
import com.ixroto.mobile.core.webrtc.view.SMSurfaceViewRenderer;
import com.ixroto.mobile.core.webrtc.view.SMSurfaceViewRendererListener;
import com.ixroto.mobile.core.webrtc.view.VideoView;
import com.ixroto.mobile.impl.utilities.Config;
import com.ixroto.mobile.impl.utilities.concurency.ThreadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CameraVideoCapturer.CameraSwitchHandler;
import org.webrtc.CustomVideoTrackSourceObserver;
import org.webrtc.DtmfSender;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.SignalingState;
import org.webrtc.RtpSender;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescription.Type;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

public class WebRTCCall implements SMSurfaceViewRendererListener {
	private static final String TAG = "WebRTC.WebRTCCall";
	/**
	 * Parent WebRTCCall interface which WebRTCCall triggers some operations
	 */
	private WebRTCCallInterface webRTCCallInterface;

	/**
	 * The callId of the CallObjectWrapper which contains this
	 * WebRTCCall Object
	 */
	private String callId = "";
	/**
	 * Current Remote Video view in the UI hierarchy
	 */
	VideoView remoteVideoView;
	/**
	 * Current Local(mini) Video view in the UI hierarchy
	 */
	private VideoView localVideoView;
	/**
	 * Peer connection in which the media stream is going to be associated
	 * with
	 */
	private PeerConnection peerConnection;
	/**
	 * The video renderer which is responsible from the rendering video from
	 * the remote side
	 */
	private VideoSink remoteVideoRenderer;
	/**
	 * The video renderer which is responsible from the rendering the local
	 * media on the UI
	 */
	private VideoSink localVideoRenderer;
	private boolean disposed;
	/**
	 * Media stream received from the remote party
	 */
	MediaStream remoteMediaStream;
	/**
	 * Local media stream which will be sent to remote party
	 */
	private MediaStream localMediaStream;
	/**
	 * MediaConstraints for the current WebRTCCall
	 */
	private MediaConstraints mediaConstraints;
	/**
	 * Whether the call is on hold
	 */
	boolean onHoldWA;
	/**
	 * The VideoView which is currently on the front in the UI Hierarchy
	 */
	private VideoViewType videoViewOnFront = VideoViewType.LOCAL;
	/**
	 * Observer of the current peer connection
	 */
	protected PeerConnectionObserver observer;
	/**
	 * The camera device(front/back) the user is currently on
	 */
	private int currentCameraPosition = Config.defaultCameraMode;
	/**
	 * Currently set video resolution (or null if default )
	 */
	private Camera.Size currentVideoResolution = Config.videoResolution;
	/**
	 * <p>
	 * Last RTCP statistics report. This report is used while parsing RTCP
	 * report after disposing peerconnection object
	 * </p>
	 * <br>
	 * This field is set when dispose method is called and is returned by
	 * getRTPStatistics once the call is disposed
	 */
	private StatsReport[] lastStatsReport = null;
	/**
	 * The bandwidth limitations for incoming video and audio
	 */
	private CallReceiveBandwidthLimit callReceiveBandwidthLimit = null;
	/**
	 * Candidates received before both SDPs exist, kept in the map form that addIceCandidate takes.
	 */
	private ArrayList<HashMap<String, Object>> cachedIceCandidates = new ArrayList<HashMap<String, Object>>();
	private String lastRemoteSDP;
	private CustomVideoTrackSourceObserver videoTrackSourceObserver = new CustomVideoTrackSourceObserver();
	private Intent mediaProjectionPermissionResultData;
	/**
	 * Guards remoteMediaStream and the remote renderer between the app thread and disposal.
	 */
	private ReentrantLock remoteStreamLock = new ReentrantLock();
	/**
	 * Guards the local view, renderer and video tracks. removeVideoTracks and setLocalVideoView
	 * both take it.
	 */
	private ReentrantLock localVideoViewLock = new ReentrantLock();

	private boolean isRestartingPeerConnection;
	private SdpOptions rollbackInfo;
	private EglBase eglBase;

	private DTLSRole dtlsRole;

	protected DTLSRole getDtlsRole() {
		return dtlsRole;
	}
	
	protected void setDtlsRole(DTLSRole dtlsRole) {
		this.dtlsRole = dtlsRole;
	}

	/**
	 * When true, offers leave video out. Any added video track or video offer sets it back to
	 * false.
	 */
	private boolean useSingleMLine;

	protected WebRTCCall(PeerConnection peerConnection, WebRTCCallInterface webRTCCallInterface, EglBase eglBase) {
		this.webRTCCallInterface = webRTCCallInterface;
		this.peerConnection = peerConnection;
		this.onHoldWA = false;
		this.eglBase = eglBase;

		// The receive bandwidth limit is read once, when the call is constructed.
		this.callReceiveBandwidthLimit = Configuration.getInstance().getReceiveBandwidthSetting();

	}

	/**
	 * Called only after a remote description was applied successfully. The cache is cleared once
	 * it has been handed to addIceCandidate.
	 */
	private void addCachedIceCandidates() {
		if (this.cachedIceCandidates.isEmpty()) {
			return;
		}
		LogManager.log(LogLevel.INFO, TAG, "Cached ICE Candidates added to peer connection");
		addIceCandidate(this.cachedIceCandidates);
		this.cachedIceCandidates.clear();
	}

	private void clearRollbackInfo() {
		this.rollbackInfo = null;
	}

	/**
	 * The first call creates the stream with one audio track and attaches it to the peer
	 * connection. Later calls only change video. Granted screen-share permission takes priority
	 * and replaces any existing video track. A camera track is added only when none exists.
	 * Turning video off removes the tracks and stops the sources. Adding any video ends single
	 * m-line mode.
	 */
	private MediaStream createMediaStreams(boolean useAudio, boolean useVideo) throws MobileException {
		if (this.localMediaStream == null) {
			this.localMediaStream = WebRTCCallManager.getInstance().createMediaStream();
			this.localMediaStream.addTrack(WebRTCCallManager.getInstance().createAudioTrack());
			this.peerConnection.addStream(this.localMediaStream);
		}
		if (useVideo && mediaProjectionPermissionResultData != null) {
			this.useSingleMLine = false;
			removeVideoTracks();
			VideoTrack videoTrack = WebRTCCallManager.getInstance().createVideoTrack(mediaProjectionPermissionResultData, eglBase);
			this.localMediaStream.addTrack(videoTrack);
			setLocalVideoView(this.localVideoView);
		} else if (useVideo && this.localMediaStream.videoTracks.isEmpty()) {
			this.useSingleMLine = false;
			removeVideoTracks();
			// A new source observer per camera track keeps takeSnapshot bound to the current
			// source.
			this.videoTrackSourceObserver = new CustomVideoTrackSourceObserver();
			VideoTrack videoTrack = WebRTCCallManager.getInstance().createVideoTrack(currentCameraPosition, currentVideoResolution, videoTrackSourceObserver, eglBase);
			this.localMediaStream.addTrack(videoTrack);
			setLocalVideoView(this.localVideoView);
		} else if (!useVideo && !this.localMediaStream.videoTracks.isEmpty()) {
			removeVideoTracks();
			WebRTCCallManager.getInstance().stopVideoSources();
		}
		return this.localMediaStream;
	}

	private void createOffer(final boolean audioEnabled, final boolean videoEnabled, boolean onHoldWA, boolean directOffer,
			final WebRTCHandler handler) {
		if (this.disposed)
			return;
		LogManager.log(LogLevel.INFO, TAG, "CreatingOffer (Audio: " + audioEnabled + ", Video: " + videoEnabled + ", Hold: " + onHoldWA + ")");
		this.onHoldWA = onHoldWA;
		this.mediaConstraints = Utils.createMediaConstraints(onHoldWA, videoEnabled, this.useSingleMLine);
		// The snapshot is taken after the constraints are built but before the stream is changed,
		// so rollback sees the state from before this offer.
		saveRollbackInfo();
		int mediaStreamState = updateMediaStream(audioEnabled, videoEnabled);
		if (mediaStreamState != 0) {
			handler.onFail(new MobileError(Constants.ErrorCodes.WEBRTC_FAILURE, (mediaStreamState == 1 ? "Video" : "Audio")
					+ " Stream cannot be updated."));
			return;
		}
		SdpNegotiationObserver observer = new SdpNegotiationObserver();
		observer.createOffer(this, directOffer, new SdpNegotiationObserver.SdpCompletionCallback() {
			@Override
			public void onComplete(SdpNegotiationObserver context, boolean success, String sdp) {
				if (success && !disposed) {
					handler.onSuccess(sdp);
				} else {
					handler.onFail(new MobileError(Constants.ErrorCodes.WEBRTC_FAILURE, "Offer SDP can not be created."));
				}
			}
		});

	}

	/**
	 * Runs at most once per peer connection. The order is: mark disposed, block until final stats
	 * arrive, detach and dispose the local stream, detach remote renderers, then dispose the
	 * connection. The stats must be collected first because getRTPStatistics returns them once
	 * disposed is set.
	 */
	private void disposePeerConnection() {
		if (this.disposed) {
			LogManager.log(LogLevel.WARNING, TAG, "Peerconnection resources are already disposed.");
			return;
		}
		this.disposed = true;
		final CountDownLatch latch = new CountDownLatch(1);
		LogManager.log(LogLevel.TRACE, TAG, "Getting last statistics before dispose");

		this.peerConnection.getStats(new StatsObserver() {
			@Override
			public void onComplete(StatsReport[] reports) {
				WebRTCCall.this.lastStatsReport = reports;
				LogManager.log(LogLevel.TRACE, TAG, "Getting statistics is completed");
				latch.countDown();
			}
		}, null);
		try {
			// Blocks the calling thread until getStats calls back. If the wait is interrupted,
			// lastStatsReport may still be null.
			latch.await();
			ReportParser.parse(this.lastStatsReport);
		} catch (InterruptedException e) {
			LogManager.log(LogLevel.ERROR, TAG, "Exception occurred while waiting RTCP statistics ", e);
		}
		LogManager.log(LogLevel.TRACE, TAG, "Releasing allocated resources");

		// This is the same lock that setLocalVideoView takes, so a pending view change cannot
		// attach a renderer to a stream being disposed. removeVideoTracks takes this lock again,
		// which works because ReentrantLock allows nested acquisition by the same thread.
		localVideoViewLock.lock();
		try {
			if (this.localMediaStream != null) {
				LogManager.log(LogLevel.TRACE, TAG, "Disposing local media stream");
				removeVideoTracks();
				this.peerConnection.removeStream(this.localMediaStream);
				this.localMediaStream.dispose();
			}
		} finally {
			localVideoViewLock.unlock();
		}

		remoteStreamLock.lock();
		try {
			if (this.remoteMediaStream != null) {
				LogManager.log(LogLevel.TRACE, TAG, "Disposing remote media stream");
				for (VideoTrack track : this.remoteMediaStream.videoTracks) {
					track.removeSink(this.remoteVideoRenderer);
					this.remoteVideoRenderer = null;
				}
				this.remoteMediaStream = null;
			}
		} finally {
			remoteStreamLock.unlock();
		}
		LogManager.log(LogLevel.TRACE, TAG, "Disposing peer connection");
		peerConnection.dispose();
		LogManager.log(LogLevel.INFO, TAG, "Allocated resources are released");
	}

	/**
	 * Rollback info is cleared, lastRemoteSDP is recorded and cached candidates are flushed only
	 * when the answer is applied successfully.
	 */
	private void incomingAnswer(String remoteSDP, boolean provisional, final SDPAction sdpAction, final WebRTCHandler handler) {
		LogManager.log(LogLevel.TRACE, TAG, "Answer came. Setting Remote Description! callId is " + this.callId);
		String sdpWithCryptoLinesRemovedIfDTLS = Utils.removeCryptoLinesIfDTLSEnabled(remoteSDP);
		final Type type = (provisional) ? Type.PRANSWER : Type.ANSWER;
		final SessionDescription remoteDescription = new SessionDescription(type, sdpWithCryptoLinesRemovedIfDTLS);
		SdpNegotiationObserver observer;

		if (sdpAction == SDPAction.SDP_ACTION_WA) {
			observer = new NoVideoSdpObserver();
		} else {
			observer = new SdpNegotiationObserver();
		}

		LogManager.log(LogLevel.INFO, TAG, "Setting remote SDP directly.");

		observer.setRemoteSdp(this, remoteDescription, new SdpNegotiationObserver.SdpCompletionCallback() {

			@Override
			public void onComplete(SdpNegotiationObserver context, boolean success, String sdp) {
				LogManager.log(LogLevel.TRACE, TAG, "Answer is set successfully");
				if (success) {
					clearRollbackInfo();
					lastRemoteSDP = remoteDescription.description;
					addCachedIceCandidates();
					handler.onSuccess(getLocalSDP());
				} else {
					handler.onFail(new MobileError(Constants.ErrorCodes.WEBRTC_FAILURE, type + " can not be set"));
				}
			}
		});
	}

	private boolean isVideoSizeSupported(Camera.Size size) {
		return true;
	}

	/**
	 * Each removed track is disposed and the local view released, so no renderer still points at a
	 * disposed track.
	 */
	private void removeVideoTracks() {
		try {
			LogManager.log(LogLevel.TRACE, TAG, "Waiting to acquire localVideoView lock");
			localVideoViewLock.lock();
			LogManager.log(LogLevel.TRACE, TAG, "localVideoView lock is acquired");

			if (localMediaStream != null) {
				while (!localMediaStream.videoTracks.isEmpty()) {
					VideoTrack track = localMediaStream.videoTracks.get(0);
					localMediaStream.removeTrack(track);
					track.dispose();
					if (localVideoView != null)
						localVideoView.release();
					localVideoRenderer = null;
				}
			}
		} finally {
			localVideoViewLock.unlock();
			LogManager.log(LogLevel.TRACE, TAG, "localVideoView lock is released");
		}
	}

	/**
	 * Captures the media state and local SDP that rollback restores. It must run before
	 * updateMediaStream changes the tracks. It reads localMediaStream.audioTracks directly, so it
	 * expects the local stream to exist.
	 */
	private void saveRollbackInfo() {
		this.rollbackInfo = new SdpOptions();
		this.rollbackInfo.sdp = getLocalSDP();
		this.rollbackInfo.offer = localMediaStream.audioTracks.size() > 0 ? localMediaStream.audioTracks.get(0).enabled() : false;
		this.rollbackInfo.answer = localMediaStream != null && localMediaStream.videoTracks.size() > 0;
		this.rollbackInfo.localOnly = this.rollbackInfo.answer ? localMediaStream.videoTracks.get(0).enabled() : false;
	}

	/**
	 * Returns 0 on success and 1 when video could not be built. Enabling only toggles tracks that
	 * already exist.
	 */
	private int updateMediaStream(boolean audioEnabled, boolean videoEnabled) {
		try {
			createMediaStreams(audioEnabled, videoEnabled);
		} catch (MobileException me) {
			// video problem
			return 1;
		}

		for (AudioTrack track : this.localMediaStream.audioTracks) {
			track.setEnabled(audioEnabled);
		}
		for (VideoTrack track : this.localMediaStream.videoTracks) {
			track.setEnabled(videoEnabled);
		}

		getMediaState();

		return 0;
	}

	/**
	 * Adds given ice candidates to the peerconnection object. If local or
	 * remote SDP is not set yet, the candidates are cached
	 * 
	 * @param iceCandidateList
	 *            ArrayList of ice candidates. Each member of this
	 *            {@link ArrayList} is a HashMap of following values
	 *            <li>String sdpMid</li>
	 *            <li>Integer sdpMLineIndex</li>
	 *            <li>String candidate</li>
	 */
	public void addIceCandidate(ArrayList<HashMap<String, Object>> iceCandidateList) {
		if (disposed)
			return;

		if (getLocalSDP() == null || getRemoteSDP() == null) {
			LogManager.log(LogLevel.INFO, TAG, "ICE Candidates added to cache");
			this.cachedIceCandidates.addAll(iceCandidateList);
			return;
		}
		LogManager.log(LogLevel.INFO, TAG, "ICE Candidates received and adding to the call - Candidates: " + iceCandidateList);
		for (HashMap<String, Object> iceCandidate : iceCandidateList) {
			String candidate = iceCandidate.get("candidate").toString();
			String sdpMid = iceCandidate.get("sdpMid").toString();
			int sdpMLineIndex = Integer.parseInt(iceCandidate.get("sdpMLineIndex").toString());
			IceCandidate candidateToAdd = new IceCandidate(sdpMid, sdpMLineIndex, candidate);
			this.peerConnection.addIceCandidate(candidateToAdd);
		}
	}

	/**
	 * Puts given VideoView to the front in the UI hierarchy
	 * 
	 * @param viewType
	 *            VideoView to be put on the front in the UI hierarchy.
	 *            Possible values:
	 *            <ol>
	 *            <li>{@link VideoViewType#LOCAL}</li>
	 *            <li>{@link VideoViewType#REMOTE}</li>
	 *            </ol>
	 */
	public void bringVideoViewToFront(VideoViewType viewType) {
		// Both views are set again so each renderer picks up its new z-order overlay flag.
		this.videoViewOnFront = viewType;
		setLocalVideoView(this.localVideoView);
		setRemoteVideoView(this.remoteVideoView);
	}

	public void changeVideoResolution(int width, int height) {
		VideoCapturer videoCapturer = WebRTCCallManager.getInstance().videoCapturer;
		if (videoCapturer == null)
			return;
		int fpsTarget = Configuration.getInstance().getFps();
		// Screen capture always uses 15 fps instead of the configured value.
		if (videoCapturer instanceof ScreenCapturerAndroid) {
			fpsTarget = 15;
		}
		videoCapturer.changeCaptureFormat(width, height, fpsTarget);
	}

	/**
	 * Creates media constraints and media stream then creates offer with
	 * them. This method set local description of peer connection when
	 * created
	 * 
	 * @param enableAudio
	 *            Whether audio will be enabled
	 * @param enableVideo
	 *            Whether video will be enabled
	 * @param onHoldWA
	 *            Whether the call is put on hold
	 * @param handler
	 *            Handles created offer if it is created successfully or
	 *            informs of SDP creation error
	 */
	public void createAndSetOutgoingOffer(final boolean enableAudio, final boolean enableVideo, boolean onHoldWA, final WebRTCHandler handler) {
		createOffer(enableAudio, enableVideo, onHoldWA, true, handler);
	}

	public void createAndSetOutgoingOffer(boolean singleMLine, final boolean enableAudio, final boolean enableVideo, boolean onHoldWA,
			final WebRTCHandler handler) {
		this.useSingleMLine = singleMLine;
		// In single m-line mode, video is never requested in the offer.
		createOffer(enableAudio, this.useSingleMLine ? false : enableVideo, onHoldWA, true, handler);
	}

	void createAnswer(SdpNegotiationObserver observer) {
		if (disposed)
			return;
		this.peerConnection.createAnswer(observer, mediaConstraints);
	}

	void createOffer(SdpNegotiationObserver observer) {
		if (disposed)
			return;
		this.peerConnection.createOffer(observer, mediaConstraints);
	}

	/**
	 * Creates an offer with ICE restart using the current video state
	 * 
	 * @param handler
	 *            Handles created offer or informs of SDP creation error
	 */
	public void createOfferForIceRestart(final WebRTCHandler handler) {
		if (disposed)
			return;
		final boolean videoEnabled = localMediaStream != null && localMediaStream.videoTracks.size() > 0 && localMediaStream.videoTracks.get(0).enabled();
		this.mediaConstraints = Utils.createMediaConstraints(onHoldWA, videoEnabled, this.useSingleMLine);
		// The IceRestart constraint asks for new ICE credentials. The other constraints follow the
		// current hold state and first video track.
		MediaConstraints.KeyValuePair iceRestartPair = new MediaConstraints.KeyValuePair("IceRestart", "true");
		this.mediaConstraints.optional.add(iceRestartPair);
		saveRollbackInfo();
		SdpNegotiationObserver observer = new SdpNegotiationObserver();
		observer.createOffer(this, true, new SdpNegotiationObserver.SdpCompletionCallback() {
			@Override
			public void onComplete(SdpNegotiationObserver context, boolean success, String sdp) {
				if (success && !disposed) {
                    // With DTLS, the setup line is rewritten to the stored role before the offer
                    // is passed on.
                    if (Config.DTLS) {
                        sdp = Utils.modifySetupLineWithRole(sdp, getDtlsRole());
                        LogManager.log(LogLevel.TRACE, TAG, "SDP is modified according to DTLS role " + getDtlsRole()+". Modified SDP : \n" + sdp);
                    }
					handler.onSuccess(sdp);
				} else {
					handler.onFail(new MobileError(Constants.ErrorCodes.WEBRTC_FAILURE, "Ice restart offer SDP can not be created."));
				}
			}
		});
	}

	/**
	 * Creates media constraints and media stream then creates offer with
	 * them. This method returns SDP created without setting it as local
	 * description
	 * 
	 * @param enableAudio
	 *            Whether audio will be enabled
	 * @param enableVideo
	 *            Whether video will be enabled
	 * @param onHoldWA
	 *            Whether the call is put on hold
	 * @param handler
	 *            Handles created offer if it is created successfully or
	 *            informs of SDP creation error
	 */
	public void createOutgoingOffer(boolean enableAudio, boolean enableVideo, boolean onHoldWA, final WebRTCHandler handler) {
		createOffer(enableAudio, enableVideo, onHoldWA, false, new WebRTCHandler() {
			@Override
			public void onSuccess(String sdp) {
				// Same rewrite as the ICE restart offer. This offer is returned without being set
				// as local description.
				if (Config.DTLS) {
					sdp = Utils.modifySetupLineWithRole(sdp, getDtlsRole());
					LogManager.log(LogLevel.TRACE, TAG, "SDP is modified according to DTLS role " + getDtlsRole()+". Modified SDP : \n" + sdp);
				}
				handler.onSuccess(sdp);
			}

			@Override
			public void onFail(MobileError error) {
				handler.onFail(error);
			}
		});
	}

	/**
	 * Disposes webrtc resources allocated for this WebRTCCall object.
	 */
	public void dispose() {
		if (remoteVideoView != null) {
			remoteVideoView.release();
			remoteVideoView = null;
		}
		if (localVideoView != null) {
			localVideoView.release();
			localVideoView = null;
		}
		disposePeerConnection();
	}

	/**
	 * Returns position of current capture device position
	 * 
	 * @return current device position. Possible values:
	 *         <ol>
	 *         <li>{@link CameraInfo#CAMERA_FACING_FRONT}</li>
	 *         <li>{@link CameraInfo#CAMERA_FACING_BACK}</li>
	 *         </ol>
	 */
	public int getCurrentCameraPosition() {
		return this.currentCameraPosition;
	}

	public Size getCurrentVideoResolution() {
		return currentVideoResolution;
	}

	SessionDescription getLocalDescription() {
		if (disposed)
			return null;
		return this.peerConnection.getLocalDescription();
	}

	/**
	 * @return The SDP which is used locally for this WebRTCCall and
	 *         might be null if this is incoming direct call
	 */
	public String getLocalSDP() {
		if (disposed)
			return null;
		SessionDescription description = this.peerConnection.getLocalDescription();
		if (description == null)
			return null;
		return description.description;
	}

	/**
	 * Gets current media constraints used for creating/resetting call
	 * 
	 * @return Current media constraints which are used to create call
	 */
	public MediaConstraints getMediaConstraints() {
		return mediaConstraints;
	}

	/**
	 * @return An object representing current media state, i.e. remote and
	 *         local audio/video states, aspect ratios etc.
	 */
	public WebRTCMediaState getMediaState() {
		WebRTCMediaState mediaInfo = new WebRTCMediaState();
		mediaInfo.localAudio = localMediaStream != null && localMediaStream.audioTracks.size() > 0 && localMediaStream.audioTracks.get(0).enabled();
		mediaInfo.remoteVideoAspectRatio = remoteVideoView == null ? 0 : remoteVideoView.getVideoAspectRatio();
		mediaInfo.localVideoAspectRatio = localVideoView == null ? 0 : localVideoView.getVideoAspectRatio();
		// Local or remote video counts as present when its view reports a positive aspect ratio,
		// even if the track checks fail.
		mediaInfo.localVideo = mediaInfo.localVideoAspectRatio > 0
				|| (localMediaStream != null && localMediaStream.videoTracks.size() > 0 && localMediaStream.videoTracks.get(0).enabled());
		mediaInfo.remoteVideo = mediaInfo.remoteVideoAspectRatio > 0 || (remoteMediaStream != null && remoteMediaStream.videoTracks.size() > 0);
		SessionDescription remoteSDP = getRemoteDescription();
		if (remoteSDP != null) {
			SDPLevel audioSDPInfo = SDPParser.getAudioMediaLevel(remoteSDP.description);
			// remoteMute starts true whenever a remote description exists. It is cleared when the
			// audio m-line is active: a non-empty, non-zero port, a direction other than inactive
			// or sendonly, and an address other than 0.0.0.0. The empty-port check must stay first
			// because parseInt throws on an empty string.
			mediaInfo.remoteMute = remoteSDP.description == null ? false : true;
			if (!(audioSDPInfo.port.equals("") || Integer.parseInt(audioSDPInfo.port) == 0 || audioSDPInfo.direction.equals("inactive")
					|| audioSDPInfo.direction.equals("sendonly") || audioSDPInfo.ip.equals("0.0.0.0"))) {
				mediaInfo.remoteMute = false;
			}
		} else {
			mediaInfo.remoteMute = false;
		}
		mediaInfo.captureDevicePosition = this.currentCameraPosition;
		if (this.webRTCCallInterface != null)
			this.webRTCCallInterface.webRTCMediaStateChanged(mediaInfo);
		return mediaInfo;
	}

	/**
	 * Once disposed, this returns the report captured at disposal, which may be null.
	 */
	public void getRTPStatistics(final WebRTCStatisticsHandler handler) {
		if (handler == null)
			return;
		if (disposed) {
			handler.onReportReceived(lastStatsReport);
			return;
		}
		this.peerConnection.getStats(new StatsObserver() {
			@Override
			public void onComplete(StatsReport[] reports) {
				handler.onReportReceived(reports);
			}
		}, null);
	}

	/**
	 * Receive bandwidth settings for call. These values are set during
	 * client configuration
	 * 
	 * @return Receive bandwidth settings which are set for this
	 *         {@link WebRTCCall} object
	 */
	public CallReceiveBandwidthLimit getReceiveBandwidthSetting() {
		return this.callReceiveBandwidthLimit;
	}

	/**
	 * The connection's type is combined with lastRemoteSDP, the text this class last applied,
	 * rather than the text the peer connection reports. If either is null, the peer connection's
	 * value is returned as is.
	 */
	SessionDescription getRemoteDescription() {
		if (disposed)
			return null;
		SessionDescription remoteSDP = this.peerConnection.getRemoteDescription();
		if (this.lastRemoteSDP == null || remoteSDP == null)
			return remoteSDP;
		return new SessionDescription(remoteSDP.type, lastRemoteSDP);
	}

	/**
	 * @return The last remote SDP set for this WebRTCCall, or null if none
	 *         has been set
	 */
	public String getRemoteSDP() {
		return this.lastRemoteSDP;
	}

	/**
	 * @return {@link VideoViewType} which is on the front in the UI
	 */
	public VideoViewType getVideoViewOnFront() {
		return this.videoViewOnFront;
	}

	/**
	 * @return {@link WebRTCCallInterface} object which is used while
	 *         propagating WebRTC event
	 */
	WebRTCCallInterface getWebRTCCallInterface() {
		return this.webRTCCallInterface;
	}

	/**
	 * Receives answer and sets it as remote description
	 * 
	 * @param remoteSDP
	 * @param provisional
	 * @param handler
	 */
	public void incomingAnswer(String remoteSDP, boolean provisional, final WebRTCHandler handler) {
        // The role is taken from the answer only while this side has none or is still ACTPASS.
        if (Config.DTLS && (getDtlsRole() == null || DTLSRole.ACTPASS.equals(getDtlsRole()))) {
            setDtlsRole(Utils.inferRoleFromSDP(remoteSDP, false));
            LogManager.log(LogLevel.TRACE, TAG, "DTLS role is inferred from Remote SDP. Role : " + getDtlsRole());
        }
		incomingAnswer(remoteSDP, provisional, SDPAction.SDP_ACTION_SET, handler);
	}

	/**
	 * Sets incoming offer SDP as remote description and creates an answer.
	 * Depending on the SDP action the peer connection may be reset first or
	 * the offer is set with {@link NoVideoSdpObserver}.
	 * 
	 * @param remoteSDP
	 * @param handler
	 *            Passes if the SDP is set successfully
	 */
	public void incomingOffer(String remoteSDP, boolean enableAudio, boolean enableVideo, final WebRTCHandler handler) {
		if (disposed)
			return;
		LogManager.log(LogLevel.INFO, TAG, "Incoming offer received");
		// The constraints use the caller's enableVideo before the on-hold override below. Only the
		// local tracks are forced off.
		this.mediaConstraints = Utils.createMediaConstraints(onHoldWA, enableVideo, this.useSingleMLine);

		if (this.onHoldWA) {
			// on hold: no local audio or video
			enableAudio = false;
			enableVideo = false;
		}

		int mediaState = updateMediaStream(enableAudio, enableVideo);
		if (mediaState != 0) {
			handler.onFail(new MobileError(Constants.ErrorCodes.WEBRTC_FAILURE, (mediaState == 1 ? "Video" : "Audio")
					+ " Stream cannot be updated."));
			return;
		}
		SDPAction sdpAction = SDPActions.getActionForSDP(this, this.lastRemoteSDP, remoteSDP,
				this.peerConnection.getRemoteDescription() != null ? this.peerConnection.getRemoteDescription().description : null,
				this.peerConnection.getLocalDescription() != null ? this.peerConnection.getLocalDescription().description : null);

		// NONE is treated like WA, so an offer is always applied, using NoVideoSdpObserver.
		if (sdpAction == SDPAction.SDP_ACTION_NONE) {
			sdpAction = SDPAction.SDP_ACTION_WA;
		}

		LogManager.log(LogLevel.INFO, TAG, "Setting remote offer with action: " + sdpAction);
		// A RESET action or a DTLS role conflict recreates the peer connection before the offer is
		// applied.
		if (sdpAction == SDPAction.SDP_ACTION_RESET) {
			LogManager.log(LogLevel.TRACE, TAG, "Incoming offer is not suitable : " + remoteSDP);
			resetPeerConnection(enableVideo);
		} else if (Utils.detectRoleConflict(remoteSDP, getDtlsRole())) {
			LogManager.log(LogLevel.INFO, TAG, "DTLS role conflict detected. Both sides are " + getDtlsRole());
			resetPeerConnection(enableVideo);
		}

		final String sdpWithCryptoLinesRemovedIfDTLS = Utils.removeCryptoLinesIfDTLSEnabled(remoteSDP);

		DTLSRole role = Utils.inferRoleFromSDP(sdpWithCryptoLinesRemovedIfDTLS, false);
		String sdpToBeSet = sdpWithCryptoLinesRemovedIfDTLS;
		// When this side has no fixed role, or is ACTPASS, and the offer declares one, the offer's
		// setup line is rewritten to ACTPASS before it is set, and the role inferred from the
		// offer is stored.
		if (Config.DTLS && (getDtlsRole() == null || DTLSRole.ACTPASS.equals(getDtlsRole())) && role != null) {
			sdpToBeSet = Utils.modifySetupLineWithRole(sdpWithCryptoLinesRemovedIfDTLS, DTLSRole.ACTPASS);
			this.setDtlsRole(role);
			LogManager.log(LogLevel.TRACE, TAG, "DTLS role is inferred from Remote SDP. Role : " + getDtlsRole());
		}
		final SessionDescription remoteDescription = new SessionDescription(SessionDescription.Type.OFFER, sdpToBeSet);
		SdpNegotiationObserver observer;

		if (sdpAction == SDPAction.SDP_ACTION_WA) {
			observer = new NoVideoSdpObserver();
		} else {
			observer = new SdpNegotiationObserver();
		}

		// An offer carrying a video m-line ends single m-line mode.
		if (sdpToBeSet.contains("m=video ")) {
			useSingleMLine = false;
		}

		observer.acceptOffer(this, remoteDescription, new SdpNegotiationObserver.SdpCompletionCallback() {
			@Override
			public void onComplete(SdpNegotiationObserver context, boolean success, String sdp) {
				if (success) {
					LogManager.log(LogLevel.TRACE, TAG, "Incoming offer is set");
					WebRTCCall.this.lastRemoteSDP = remoteDescription.description;
					addCachedIceCandidates();

					handler.onSuccess(sdp);
				} else {
					handler.onFail(new MobileError(Constants.ErrorCodes.WEBRTC_FAILURE, "Error while creating or setting answer"));
				}
			}
		});
	}

	/**
	 * Initializes current WebRTCCall with given parameters. This method
	 * creates/updates current call's mediaStream and sets local VideoView
	 * and remote VideoView.
	 * 
	 * @param videoEnabled
	 *            Whether video will be enabled
	 * @param singleMLine
	 *            If media stream has single M-line, i.e. audio and video
	 *            tracks are in the same media stream
	 * @param localView
	 *            {@link VideoView} where the preview of our local media
	 *            stream will be displayed
	 * @param remoteView
	 *            {@link VideoView} where the incoming media stream from
	 *            remote side will be displayed
	 */
	public void initialize(boolean videoEnabled, boolean singleMLine, VideoView localView, VideoView remoteView) {
		this.useSingleMLine = singleMLine;
		this.localVideoView = localView;
		this.remoteVideoView = remoteView;
		updateMediaStream(true, videoEnabled);
	}

	/**
	 * Disposes the current PeerConnection, creates a new one and recreates
	 * the local media stream on it.
	 * 
	 * @param isVideoEnabled
	 *            Whether video will be enabled
	 */
	public void resetPeerConnection(boolean isVideoEnabled) {
		LogManager.log(LogLevel.INFO, TAG, "Resetting peer connection, enable video: " + isVideoEnabled);
		// The flag makes the next setWebRTCCallInterface call a no-op, so the interface already
		// held is kept across the new connection.
		isRestartingPeerConnection = true;
		disposePeerConnection();
		// disposePeerConnection sets disposed, so it is cleared here. Without this, every later
		// call on the new connection would be skipped.
		this.disposed = false;

		observer = (Config.iceOption == ICEOptions.ICE_TRICKLE) ? new TricklePeerConnectionObserver() : new PeerConnectionObserver();
		this.peerConnection = WebRTCCallManager.getInstance().createPeerConnection(observer);
		observer.setWebRTCCall(this);

		this.lastStatsReport = null;
		// Nulling the stream makes createMediaStreams build a fresh stream and attach it to the
		// new peer connection. The old stream was disposed with the old connection.
		this.localMediaStream = null;
		// The DTLS role is forgotten so it is inferred again from the next remote SDP.
		setDtlsRole(null);
		// On hold, both audio and video stay off. Otherwise audio is on and video follows
		// isVideoEnabled.
		updateMediaStream(!onHoldWA, !onHoldWA && isVideoEnabled);
	}

	public void rollback(final WebRTCHandler webRTCHandler) {
		LogManager.log(LogLevel.WARNING, TAG, "Starting to rollback WebRTCCall");
		// With nothing pending, the current local SDP is reported as success.
		if (this.peerConnection.signalingState() == SignalingState.STABLE) {
			LogManager.log(LogLevel.WARNING, TAG, "Peer connection is stable no need to rollback");
			webRTCHandler.onSuccess(getLocalSDP());
			clearRollbackInfo();
			return;
		}
		final SessionDescription remoteDescription = getRemoteDescription();
		if (remoteDescription == null) {
			LogManager.log(LogLevel.WARNING, TAG, "Can not perform rollback operation since remoteSDP is null");
			webRTCHandler.onFail(new MobileError(Constants.ErrorCodes.WEBRTC_FAILURE, "Can not perform rollback operation since remoteSDP is null"));
			clearRollbackInfo();
			return;
		}
		// A pending local offer is undone in this order: restore the audio enabled flag, then
		// video track presence, then the video enabled flag, then re-apply the saved local SDP and
		// the remote answer. The rollbackInfo fields hold what saveRollbackInfo captured: offer is
		// the first audio track's enabled flag, answer is whether any video track existed, and
		// localOnly is the first video track's enabled flag.
		if (this.peerConnection.signalingState() == SignalingState.HAVE_LOCAL_OFFER) {
			if (this.rollbackInfo.offer != (localMediaStream.audioTracks.size() > 0 ? localMediaStream.audioTracks.get(0).enabled() : false)) {
				if (!setAudioEnabled(this.rollbackInfo.offer)) {
					webRTCHandler.onFail(new MobileError(Constants.ErrorCodes.WEBRTC_FAILURE, "Audio rollback failure"));
					clearRollbackInfo();
					return;
				}
			}
			if (this.rollbackInfo.answer != (localMediaStream != null && localMediaStream.videoTracks.size() > 0)) {
				if (updateMediaStream(this.rollbackInfo.offer, this.rollbackInfo.answer) != 0) {
					webRTCHandler.onFail(new MobileError(Constants.ErrorCodes.WEBRTC_FAILURE, "Media Stream rollback failure"));
					clearRollbackInfo();
					return;
				}
			}
			if (this.rollbackInfo.answer) {
				if (!setVideoEnabled(this.rollbackInfo.localOnly)) {
					webRTCHandler.onFail(new MobileError(Constants.ErrorCodes.WEBRTC_FAILURE, "Video rollback failure"));
					clearRollbackInfo();
					return;
				}
			}
			SessionDescription previousLocalDescription = new SessionDescription(SessionDescription.Type.OFFER, this.rollbackInfo.sdp);

			new SdpNegotiationObserver().setLocalSdp(this, previousLocalDescription, new SdpNegotiationObserver.SdpCompletionCallback() {

				@Override
				public void onComplete(final SdpNegotiationObserver observer, boolean success, String sdp) {
					// Two-stage callback. The same callback instance is reused for the remote set,
					// and observer.stage tells which step just finished: 0 means the saved local
					// offer was applied, 1 means the remote answer was applied.
					if (observer.stage == 0) {
						observer.stage++;
						if (!success) {
							LogManager.log(LogLevel.ERROR, TAG, "Rollback cannot be done, because previous local SDP can not be set");
							webRTCHandler.onFail(new MobileError(Constants.ErrorCodes.WEBRTC_FAILURE, "Previous local SDP can not be set"));
							clearRollbackInfo();
							return;
						}
						// The saved remote text is re-applied as an ANSWER so the connection
						// leaves HAVE_LOCAL_OFFER and returns to the earlier negotiated state.
						observer.setRemoteSdp(WebRTCCall.this, new SessionDescription(SessionDescription.Type.ANSWER, remoteDescription.description), this);
						return;
					}
					if (observer.stage == 1) {
						observer.stage++;
						if (!success) {
							LogManager.log(LogLevel.ERROR, TAG, "Rollback cannot be done, because remote answer cannot be set");
							webRTCHandler.onFail(new MobileError(Constants.ErrorCodes.WEBRTC_FAILURE, "Remote answer cannot be set"));
						} else {
							webRTCHandler.onSuccess(WebRTCCall.this.getLocalSDP());
						}
						clearRollbackInfo();
					}
				}
			});
		} else if (this.peerConnection.signalingState() == SignalingState.HAVE_REMOTE_OFFER) {
			String localAnswer = getLocalSDP();
			if (localAnswer == null) {
				webRTCHandler.onFail(new MobileError(Constants.ErrorCodes.WEBRTC_FAILURE, "Local answer cannot be set"));
				return;
			}
			new SdpNegotiationObserver().setLocalSdp(this, new SessionDescription(SessionDescription.Type.ANSWER, localAnswer),
					new SdpNegotiationObserver.SdpCompletionCallback() {
						@Override
						public void onComplete(SdpNegotiationObserver context, boolean success, String sdp) {
							if (!success) {
								LogManager.log(LogLevel.ERROR, TAG, "Rollback cannot be done, because local answer cannot be set");
								webRTCHandler.onFail(new MobileError(Constants.ErrorCodes.WEBRTC_FAILURE, "Local answer cannot be set"));
							} else {
								webRTCHandler.onSuccess(WebRTCCall.this.getLocalSDP());
							}
							clearRollbackInfo();
						}
					});
		}
	}

	/**
	 * With a remote description and a pending local offer, a fresh offer with the given media
	 * replaces the old one. In any other state this is a plain rollback.
	 */
	public void rollback(boolean enableAudio, boolean enableVideo, final WebRTCHandler webRTCHandler) {
		if (getRemoteDescription() == null || this.peerConnection.signalingState() != SignalingState.HAVE_LOCAL_OFFER) {
			rollback(webRTCHandler);
		} else {
			createAndSetOutgoingOffer(enableAudio, enableVideo, this.onHoldWA, webRTCHandler);
		}
	}

	/**
	 * Inserts given DTMF tone to the peerconnection
	 * 
	 * @param tone
	 *            Desired DTMF tone to be inserted
	 * @return true if operation is successful
	 */
	public boolean sendDTMF(char tone) {
		if (this.peerConnection != null) {
			DtmfSender dtmfSender = null;
			// Tones go through the first sender whose track is audio. Every failure path returns
			// false.
			for (RtpSender rtpSender : this.peerConnection.getSenders()) {
				if (rtpSender.track() != null && rtpSender.track().kind().equals("audio") == true) {
					dtmfSender = rtpSender.dtmf();
					break;
				}
			}

			if (dtmfSender != null) {
				if (dtmfSender.canInsertDtmf()) {
					final int duration = Configuration.getInstance().getDtmfToneDuration(); 
					// Duration comes from configuration, with a 50 ms gap between tones.
					if (dtmfSender.insertDtmf(Character.toString(tone), duration, 50)) {
						LogManager.log(LogLevel.TRACE, TAG, "Tone " + tone + " is successfully inserted");
						return true;
					} else {
						LogManager.log(LogLevel.ERROR, TAG, "Tone " + tone + " can not be inserted");
						return false;
					}

				} else {
					LogManager.log(LogLevel.ERROR, TAG, "Tone " + tone + " can not be inserted. DTMFSender is not able to send");
					return false;
				}
			} else {
				LogManager.log(LogLevel.ERROR, TAG, "Tone " + tone + " can not be inserted since DtmfSender is not created successfully");
			}
		} else {
			LogManager.log(LogLevel.ERROR, TAG, "Tone " + tone + " can not be inserted since PeerConnection is null");
		}

		return false;
	}

	/**
	 * Enables or disables local audio according to specified parameter
	 * 
	 * @param enable
	 *            Enables audio if true, disables vice versa.
	 * @return true if operation is succeeded, false vice versa
	 */
	public boolean setAudioEnabled(boolean enable) {
		// Only the first audio track is toggled. A stream without audio returns false.
		boolean success = this.localMediaStream.audioTracks.size() > 0 && this.localMediaStream.audioTracks.get(0).setEnabled(enable);
		getMediaState();
		return success;
	}

	/**
	 * Sets application callId of this WebRTCCall
	 * 
	 * @param callId
	 *            CallId of the CallObjectWrapper object which contains
	 *            current WebRTCCall object
	 */
	public void setCallId(String callId) {
		this.callId = callId;
	}

	/**
	 * The intent is stored even when video is off, so the next video-enabled createMediaStreams
	 * uses screen share. A null intent switches back to the camera.
	 */
	public void setCaptureDevice(Intent mediaProjectionPermissionResultData) throws MobileException {
		boolean videoEnabled = localMediaStream != null && localMediaStream.videoTracks.size() > 0 && localMediaStream.videoTracks.get(0).enabled();
		this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
		if (!videoEnabled)
			return;

		VideoTrack videoTrack = null;
		if (this.mediaProjectionPermissionResultData != null) {
			try {
				LogManager.log(LogLevel.INFO, TAG, "Stopping camera capturer, starting screen share");
				WebRTCCallManager.getInstance().videoCapturer.stopCapture();
			} catch (InterruptedException e) {
				LogManager.log(LogLevel.ERROR, TAG, "Camera is already stopped: " + e.getLocalizedMessage());
			}
			videoTrack = WebRTCCallManager.getInstance().createVideoTrack(mediaProjectionPermissionResultData, this.eglBase);
		} else {
			LogManager.log(LogLevel.INFO, TAG, "Stopping screen share, starting camera capturer");
			WebRTCCallManager.getInstance().stopVideoSources();
			videoTrack = WebRTCCallManager.getInstance().createVideoTrack(this.currentCameraPosition, this.currentVideoResolution, videoTrackSourceObserver,
					this.eglBase);
		}
		// The new track is built before the old ones are removed, and then attached to the current
		// local view.
		removeVideoTracks();
		this.localMediaStream.addTrack(videoTrack);
		setLocalVideoView(this.localVideoView);
	}

	/**
	 * Sets current capture device position and resolution. If screen
	 * sharing is active, it is stopped and the camera capturer is started
	 * instead.
	 * 
	 * @param switchCamera
	 *            Whether the capture device will be changed
	 * @param newPosition
	 *            new capture device position. Possible values:
	 *            <ol>
	 *            <li>{@link CameraInfo#CAMERA_FACING_FRONT}</li>
	 *            <li>{@link CameraInfo#CAMERA_FACING_BACK}</li>
	 *            </ol>
	 * @param newResolution
	 *            Desired resolution for capture device
	 * @param handler
	 *            Handles passing of camera device to the appropriate
	 *            position
	 */
	public void setCaptureDevice(final boolean switchCamera, int newPosition, Size newResolution, final CameraSwitchHandler handler) {
		// On the camera path, sentinel -100 matches neither camera-facing value, so the switch
		// path runs after a failed return from screen share.
		final Size savedCurrentVideoResolution = this.currentVideoResolution;
		final int savedCurrentCameraPosition = mediaProjectionPermissionResultData != null ? -100 : this.currentCameraPosition;
		if (mediaProjectionPermissionResultData != null) {
			try {
				// Leaving screen share switches back to the camera capturer and returns without
				// touching position or resolution.
				setCaptureDevice(null);
				handler.onCameraSwitchDone(this.currentCameraPosition == CameraInfo.CAMERA_FACING_FRONT);
				return;
			} catch (MobileException e) {
				LogManager.log(LogLevel.ERROR, TAG, "Could not set capture device to null", e);
			}
		}
		this.currentCameraPosition = newPosition;
		this.currentVideoResolution = newResolution;
		// Resolution is compared by reference, so an equal but distinct Size counts as a change.
		// When there is no switch or no change, the handler is told at once.
		if (!switchCamera || (newPosition == savedCurrentCameraPosition && this.currentVideoResolution == savedCurrentVideoResolution)) {
			handler.onCameraSwitchDone(newPosition == CameraInfo.CAMERA_FACING_FRONT);
			return;
		}

		VideoCapturer videoCapturer = WebRTCCallManager.getInstance().videoCapturer;
		// A screencast capturer cannot switch cameras, so a camera capturer is obtained for the
		// new position.
		if (videoCapturer == null || videoCapturer.isScreencast()) {
			try {
				videoCapturer = WebRTCCallManager.getInstance().getVideoCapturer(this.currentCameraPosition);
			} catch (MobileException e) {
				handler.onCameraSwitchError("Camera could not be allocated");
				return;
			}
		}

		final CameraVideoCapturer capturer = (CameraVideoCapturer) videoCapturer;
		if (savedCurrentCameraPosition != this.currentCameraPosition) {
			capturer.switchCamera(new CameraSwitchHandler() {
				@Override
				public void onCameraSwitchDone(boolean isFrontCamera) {
					currentCameraPosition = isFrontCamera ? CameraInfo.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK;
					

					if (currentVideoResolution != null && !isVideoSizeSupported(currentVideoResolution)) {
						capturer.switchCamera(null);
						handler.onCameraSwitchError("Switch-Camera resolution not supported: " + currentVideoResolution.width + "x"
								+ currentVideoResolution.height);
						return;
					}

					// Without a chosen resolution, capture falls back to 640x480 at the configured
					// fps.
					int dstWidth = (currentVideoResolution != null) ? currentVideoResolution.width : 640;
					int dstHeight = (currentVideoResolution != null) ? currentVideoResolution.height : 480;
					capturer.changeCaptureFormat(dstWidth, dstHeight, Configuration.getInstance().getFps());
					if (WebRTCCall.this.localVideoView != null)
						WebRTCCall.this.localVideoView.setMirror(WebRTCCall.this.currentCameraPosition == CameraInfo.CAMERA_FACING_FRONT);
					handler.onCameraSwitchDone(isFrontCamera);
				}

				@Override
				public void onCameraSwitchError(String errorDescription) {
					// A failed switch restores the position and resolution saved before the
					// attempt.
					currentCameraPosition = savedCurrentCameraPosition;
					currentVideoResolution = savedCurrentVideoResolution;
					handler.onCameraSwitchError("Camera could not switched to " + currentCameraPosition);
				}
			});
		} else {
			if (this.currentVideoResolution != null && !isVideoSizeSupported(this.currentVideoResolution)) {
				handler.onCameraSwitchError("Camera resolution not supported: " + this.currentVideoResolution.width + "x" + this.currentVideoResolution.height);
			} else {
				capturer.changeCaptureFormat(currentVideoResolution != null ? currentVideoResolution.width : 640, currentVideoResolution != null ? currentVideoResolution.height
						: 480, Configuration.getInstance().getFps());
				handler.onCameraSwitchDone(this.currentCameraPosition == CameraInfo.CAMERA_FACING_FRONT);
			}
		}
		LogManager.log(LogLevel.INFO, TAG, "Setting current device capture to specified position " + newPosition + "and video resolution :"
				+ newResolution);

	}

	void setLocalDescription(SdpNegotiationObserver observer, SessionDescription localDescription) {
		if (disposed)
			return;
		this.peerConnection.setLocalDescription(observer, localDescription);
	}

	/**
	 * Sets local offer and remote answer for handling the incoming answer
	 * from the remote side
	 * 
	 * @param localOfferSDP
	 * @param remoteAnswerSDP
	 * @param handler
	 */
	public void setLocalOfferRemoteAnswer(final String remoteAnswerSDP, String localOfferSDP, final boolean provisional, final WebRTCHandler handler) {
		LogManager.log(LogLevel.TRACE, TAG, "Answer came. Setting Remote Description! callId is " + this.callId);
		SDPAction rollbackActionType = SDPActions.getActionForSDP(this, this.lastRemoteSDP, remoteAnswerSDP,
				this.peerConnection.getRemoteDescription() != null ? this.peerConnection.getRemoteDescription().description : null,
				this.peerConnection.getLocalDescription() != null ? this.peerConnection.getLocalDescription().description : null);
		
		// For an answer, RESET is never carried out. It is downgraded to WA. NONE leaves the peer
		// connection untouched and reports the current local SDP.
		final SDPAction actionToBeTaken = rollbackActionType != SDPAction.SDP_ACTION_RESET ? rollbackActionType : SDPAction.SDP_ACTION_WA;
		
		LogManager.log(LogLevel.INFO, TAG, "Setting remote answer with action: " + actionToBeTaken);
		
		if (actionToBeTaken == SDPAction.SDP_ACTION_NONE) {
			handler.onSuccess(getLocalSDP());
		} else {
			// The local offer is re-applied with its setup line set to ACTPASS before the answer
			// is set.
			String modifiedLocalOfferSDP = Utils.modifySetupLineWithRole(localOfferSDP, DTLSRole.ACTPASS);
			final SessionDescription localDescription = new SessionDescription(Type.OFFER, modifiedLocalOfferSDP);
			new SdpNegotiationObserver().setLocalSdp(WebRTCCall.this, localDescription, new SdpNegotiationObserver.SdpCompletionCallback() {
				@Override
				public void onComplete(SdpNegotiationObserver context, boolean success, String sdp) {
					if (success && !disposed) {
						incomingAnswer(remoteAnswerSDP, provisional, actionToBeTaken, handler);
					} else {
						handler.onFail(new MobileError(Constants.ErrorCodes.WEBRTC_FAILURE, "Local Offer SDP can not be set."));
					}
				}
			});
		}

	}

	/**
	 * Sets the given view as local(mini) view for the current call. This
	 * method might be used when there is no local view when webrtccall is
	 * created. In other words, local view can be changed after webrtccall
	 * is created. If there was another local view already then it is
	 * removed.
	 *
	 * @param viewObject
	 *            Local view to be put on the hierarchy
	 */
	public void setLocalVideoView(final VideoView viewObject) {
		ThreadManager.getInstance().dispatchToApp(new Runnable() {
			@Override
			public void run() {
				LogManager.log(LogLevel.TRACE, TAG, "Waiting to acquire localVideoView lock");
				localVideoViewLock.lock();
				LogManager.log(LogLevel.TRACE, TAG, "localVideoView lock is acquired");
				LogManager.log(LogLevel.TRACE, TAG, "Changing local video view");
				try {
					if (localVideoView != null)
						localVideoView.release();

					if (localVideoRenderer != null && localMediaStream != null && localMediaStream.videoTracks.size() > 0) {
						localMediaStream.videoTracks.get(0).removeSink(localVideoRenderer);
					}

					localVideoView = viewObject;

					if (viewObject == null) {
						LogManager.log(LogLevel.WARNING, TAG, "Since null local view supplied renderer removed");
						return;
					}

					if (localMediaStream != null && localMediaStream.videoTracks.size() > 0 && localVideoView.getRenderer() != null) {
						SMSurfaceViewRenderer renderer = viewObject.getRenderer();
						renderer.init(eglBase.getEglBaseContext(), WebRTCCall.this);
						// The view is drawn as a media overlay only when it is the one on front.
						renderer.setZOrderMediaOverlay(VideoViewType.LOCAL.equals(videoViewOnFront));
						localVideoRenderer = renderer;
						localMediaStream.videoTracks.get(0).addSink(localVideoRenderer);
					} else {
						LogManager.log(LogLevel.WARNING, TAG, "Local Video Rendering is not available");
					}
				} finally {
					localVideoViewLock.unlock();
					LogManager.log(LogLevel.TRACE, TAG, "localVideoView lock is released");
				}
				if (localVideoView != null)
					localVideoView.setMirror(currentCameraPosition == CameraInfo.CAMERA_FACING_FRONT);

				getMediaState();
			}
		});
	}

	void setRemoteDescription(SdpNegotiationObserver observer, SessionDescription description) {
		if (disposed)
			return;
		this.peerConnection.setRemoteDescription(observer, description);
	}

	public void setRemoteVideoView(final VideoView viewObject) {
		ThreadManager.getInstance().dispatchToApp(new Runnable() {
			@Override
			public void run() {
				LogManager.log(LogLevel.TRACE, TAG, "Changing remote video view");
				remoteStreamLock.lock();
				try {
					if (remoteVideoView != null)
						remoteVideoView.release();
					if (remoteVideoRenderer != null && remoteMediaStream != null && remoteMediaStream.videoTracks.size() > 0) {
						remoteMediaStream.videoTracks.get(0).removeSink(remoteVideoRenderer);
					}

					remoteVideoView = viewObject;
					if (viewObject == null) {
						LogManager.log(LogLevel.WARNING, TAG, "Since null remote view supplied renderer removed");
						return;
					}
					if (remoteMediaStream != null && remoteMediaStream.videoTracks.size() > 0 && remoteVideoView.getRenderer() != null) {
						SMSurfaceViewRenderer renderer = viewObject.getRenderer();
						renderer.init(eglBase.getEglBaseContext(), WebRTCCall.this);
						renderer.setZOrderMediaOverlay(VideoViewType.REMOTE.equals(videoViewOnFront));
						remoteVideoRenderer = renderer;
						remoteMediaStream.videoTracks.get(0).addSink(remoteVideoRenderer);
					} else {
						LogManager.log(LogLevel.WARNING, TAG, "Remote Video Rendering is not available");
					}
				} finally {
					remoteStreamLock.unlock();
				}
				// This is reached only for a non-null view, because a null view returns early
				// inside the try.
				viewObject.setMirror(false);

				getMediaState();
			}
		});
	}

	/**
	 * Enables or disables local video according to specified parameter
	 * 
	 * @param enable
	 *            Enables video if it is true, disables vice versa.
	 * @return true if operation is succeeded, false vice versa.
	 */
	public boolean setVideoEnabled(boolean enable) {
		// Only the first video track is toggled. No stream or no video returns false.
		boolean success = localMediaStream != null && localMediaStream.videoTracks.size() > 0 && localMediaStream.videoTracks.get(0).setEnabled(enable);
		getMediaState();
		return success;
	}

	/**
	 * Sets the parent interface of the WebRTCCall object so that it can
	 * propogate some events to interface implementer
	 * 
	 * @param callIFace
	 */
	void setWebRTCCallInterface(WebRTCCallInterface callIFace) {
		// This skips exactly one call after resetPeerConnection, then clears the flag.
		if (this.isRestartingPeerConnection) {
			this.isRestartingPeerConnection = false;
			return;
		}
		this.webRTCCallInterface = callIFace;
	}

	/**
	 * Creates a snapshot from the local view
	 * 
	 * @param handler
	 *            This handler is called when snapshot is created to pass
	 *            created {@link WebRTCVideoSnaphot} object
	 */
	public void takeSnapshot(final WebRTCVideoSnaphot.WebRTCVideoSnaphotCreationCallback handler) {
		this.videoTrackSourceObserver.createSnapshot(handler);
	}

	@Override
	public void videoViewResolutionChanged() {
		this.getMediaState();
	}
}
