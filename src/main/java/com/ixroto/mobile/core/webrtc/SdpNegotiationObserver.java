/*
 * Drives one SDP step at a time for a WebRTCCall. Callers start with createOffer, setLocalSdp,
 * setRemoteSdp or acceptOffer, each storing the call and a callback. PeerConnection then reports
 * through the SdpObserver methods, which run on the dispatcher, rewrite SDP text and pass status
 * and localSdp to the stored callback. Since call and callback are single fields, starting a new
 * step replaces the pending callback. onCreateSuccess chains into setLocalSdp, and onSetSuccess
 * may wait on call.observer.startIceCollection before reporting.
 */
package com.ixroto.mobile.core.webrtc;

import com.ixroto.mobile.api.utilities.Configuration;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.ICEOptions;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.sdp.SDPAdaptor;
import com.ixroto.mobile.core.webrtc.sdp.SDPParser;
import com.ixroto.mobile.core.webrtc.utils.Utils;
import com.ixroto.mobile.core.webrtc.utils.WebRTCThreadDispatcher;
import com.ixroto.mobile.impl.utilities.Config;

import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

class SdpNegotiationObserver implements SdpObserver {

	WebRTCCall call;

	/**
	 * The last SDP text handled; it is the third argument of every callback, including on failure.
	 */
	String localSdp;

	private SdpCompletionCallback callback;

	String logTag = "WebRTC.SDPObserver :: ";

	/**
	 * Defaults to true, so a created description is applied as the local one unless createOffer
	 * passed false.
	 */
	private boolean renegotiate = true;
	/**
	 * True only after setLocalSdp under vanilla ICE; setRemoteSdp resets it to false.
	 */
	private boolean waitForIceGathering;

	/**
	 * Counts acceptOffer callback invocations: 0 is the remote offer being set, 1 is the answer
	 * created and set.
	 */
	protected int stage = 0;

	private WebRTCThreadDispatcher dispatcher = WebRTCThreadDispatcher
			.getInstance();

	protected SdpNegotiationObserver() {
	}

	protected final void logNegotiatedSdp() {
		LogManager
				.log(Constants.LogLevel.TRACE,
						logTag,
						new StringBuilder("SDPs are negotiated, Local SDP : \n")
								.append(
										call.getLocalSDP() != null ? call
												.getLocalSDP() : "")
								.toString());

		String sdp = call.getRemoteSDP();
		LogManager
				.log(Constants.LogLevel.TRACE,
						logTag,
						new StringBuilder("\n--------------\nRemote SDP : \n")
								.append(sdp != null ? sdp : "")
								.toString());
	}

	/**
	 * Rewrites the remote SDP in order: SDPAdaptor crypto check, profile-level-id change, then
	 * removal of SSRCs of inactive media. The result is kept in localSdp, so a failure callback
	 * carries this remote text.
	 */
	public void setRemoteSdp(WebRTCCall call, SessionDescription sdp,
			SdpCompletionCallback completionCallback) {
		LogManager.log(Constants.LogLevel.INFO, logTag,
				"Setting remote SDP");

		this.callback = completionCallback;
		this.call = call;

		this.waitForIceGathering = false;

		String modifiedRemoteSdpDesc = Utils.modifyProfileLevelIdIfNeeded(new SDPAdaptor()
				 .checkCyrptoForVideoLevel(sdp.description));
		modifiedRemoteSdpDesc = Utils
				.removeSSRCOfInactiveMedia(modifiedRemoteSdpDesc);

		SessionDescription modifiedSDPObj = new SessionDescription(sdp.type,
				modifiedRemoteSdpDesc);

		localSdp = modifiedRemoteSdpDesc;

		LogManager.log(Constants.LogLevel.TRACE, logTag,
				"Setting remote SDP: " + modifiedRemoteSdpDesc);

		this.call.setRemoteDescription(this, modifiedSDPObj);
	}

  /**
   * With isReCreate false, onCreateSuccess applies the new description only if its m-line count
   * differs from the current local SDP.
   */
  protected final void createOffer(WebRTCCall call, boolean isReCreate,
			SdpCompletionCallback completionCallback) {

		renegotiate = isReCreate;
		this.call = call;
		this.callback = completionCallback;

    call.createOffer(this);
	}

	public final void setLocalSdp(WebRTCCall call, SessionDescription sdp,
			SdpCompletionCallback completionCallback) {

		this.callback = completionCallback;
		this.call = call;

		this.waitForIceGathering = (Config.iceOption == ICEOptions.ICE_VANILLA);

		String localSdp;
		// The check only logs a warning; the SDP is not changed.
		if (Utils.checkDefaultProfileLevelIdOfWebRTCIsUpdated(sdp.description)) {
			LogManager
					.log(Constants.LogLevel.WARNING, logTag,
							"Default profile-level-id for H.264 updated, we may need to update PROFILE_LEVEL_ID_DEFAULT_FOR_WEBRTC value.");
		}

		localSdp = sdp.description;
		LogManager.log(Constants.LogLevel.INFO, logTag,
				"Setting local SDP: " + sdp.description);

		SessionDescription modifiedSDPObj = new SessionDescription(sdp.type,
				localSdp);

		this.localSdp = modifiedSDPObj.description;

		this.call.setLocalDescription(this, modifiedSDPObj);
	}

	/**
	 * One anonymous callback serves both steps. setRemoteSdp completes with stage 0, which calls
	 * createAnswer. onCreateSuccess then applies the answer, usually through setLocalSdp wrapped
	 * in BitrateAdjustingSdpCallback, and the callback runs again with stage 1 to report to
	 * completion.
	 */
	public final void acceptOffer(final WebRTCCall webRTCCall,
			SessionDescription sdp, final SdpCompletionCallback completion) {

		this.call = webRTCCall;

		setRemoteSdp(webRTCCall, sdp, new SdpCompletionCallback() {
			@Override
			public final void onComplete(SdpNegotiationObserver observer,
					boolean status, String errorMessage) {
				if (stage == 0) {
					if (status) {
						LogManager.log(Constants.LogLevel.TRACE, logTag,
								"Remote SDP is set");
						LogManager.log(Constants.LogLevel.INFO, logTag,
								"Creating answer for WebRTC call");

						// Points callback at this same anonymous callback, so the answer's create
						// and set results come back here as stage 1.
						callback = this;
						call = webRTCCall;

						call.createAnswer(SdpNegotiationObserver.this);
					} else {
						LogManager.log(Constants.LogLevel.ERROR, logTag,
								"Error occurred while setting remote offer");
						completion.onComplete(observer, status, localSdp);
					}
				} else if (stage == 1) {
					localSdp = Utils.setBitrate(localSdp,
							call.getReceiveBandwidthSetting());
					completion.onComplete(observer, status, localSdp);
					logNegotiatedSdp();
				}

				// Incremented after every invocation, including a failed stage 0. Any invocation
				// after stage 1 does nothing.
				stage++;

			}
		});
	}

	public void onCreateFailure(final String error) {
		dispatcher.dispatchTask(new Runnable() {
			@Override
			public final void run() {
				LogManager.log(Constants.LogLevel.ERROR, logTag,
						"SDP Creation Failure: " + error);

				callback.onComplete(SdpNegotiationObserver.this, false,
						localSdp);
				return;
			}
		});
	}

	public void onCreateSuccess(final SessionDescription originalSdp) {
		dispatcher.dispatchTask(new Runnable() {

			// Replaced at the end with the rewritten SDP text so it can be applied or reported.
			private SessionDescription sdp = originalSdp;

			@Override
			public final void run() {
				LogManager.log(Constants.LogLevel.INFO, logTag,
						"SDP Created Successfully original: "
								+ originalSdp.description);

				localSdp = Utils.checkCryptoKeys(sdp.description);

				localSdp = Utils.replaceCryptoZeroLinesWithCryptoOne(localSdp);

				localSdp = Utils.changeZeroIPValues(localSdp);

				localSdp = Utils.modifyAudioCodecParameters(localSdp);

				localSdp = Utils.modifySetupLineIfNeeded(localSdp);

				boolean isOffer = SessionDescription.Type.OFFER.equals(sdp.type);

				// Codec preference and codec replacement apply only to offers.
				if (isOffer) {
					localSdp = new SDPAdaptor().setPreferredCodecs(localSdp,
							call.getLocalSDP());

					localSdp = Utils.modifyCodecToReplace(localSdp,
							Configuration.getInstance().getReplaceCodecSet());
				}

				// For DTLS answers: with no stored role or ACTPASS, the role is inferred from this
				// SDP and stored; otherwise the setup line is rewritten to the stored role.
				if (Config.DTLS && !isOffer) {
					if (call.getDtlsRole() == null || DTLSRole.ACTPASS.equals(call.getDtlsRole())) {
						call.setDtlsRole(Utils.inferRoleFromSDP(localSdp, true));
						LogManager.log(Constants.LogLevel.TRACE, logTag, "DTLS role is inferred from Local SDP. Role : " + call.getDtlsRole());
					} else
						localSdp = Utils.modifySetupLineWithRole(localSdp, call.getDtlsRole());
				}

				// Example: "a=sendrecv" becomes "a=sendonly" and "a=recvonly" becomes
				// "a=inactive".
				if (call.onHoldWA) {
					localSdp = localSdp.replaceAll("recvonly", "inactive");
					localSdp = localSdp.replaceAll("sendrecv", "sendonly");
				}

				// Example: a current local SDP with 2 m-lines and a new one with 3 gives
				// renumbered true.
				int localSdpMLineCount = SDPParser
						.getNumberOfMLines(call.getLocalSDP());
				int newSdpMLineCount = SDPParser.getNumberOfMLines(localSdp);

				boolean renumbered = (localSdpMLineCount != newSdpMLineCount);

				localSdp = Utils.setBitrate(localSdp,
						call.getReceiveBandwidthSetting());
				sdp = new SessionDescription(sdp.type, localSdp);
				// Set the local description if the m-line count changed or
				// renegotiation is requested
				if (renumbered || renegotiate)
					setLocalSdp(call, sdp, new BitrateAdjustingSdpCallback(
							SdpNegotiationObserver.this, callback));
				else
					callback.onComplete(SdpNegotiationObserver.this, true,
							localSdp);

				LogManager.log(Constants.LogLevel.INFO, logTag,
						"SDP Created Successfully Modified" + localSdp);
			}
		});
	}

	public void onSetFailure(final String error) {
		dispatcher.dispatchTask(new Runnable() {
			@Override
			public final void run() {
				LogManager.log(Constants.LogLevel.ERROR, logTag,
						"SDP Set Failure: " + error + " SDP : \n" + localSdp);

				callback.onComplete(SdpNegotiationObserver.this, false, localSdp);
				return;
			}
		});
	}

	/**
	 * Reports at once if gathering is COMPLETE, there is no local description yet, or no wait was
	 * requested. Otherwise it reports only after the observer's ICE wait ends.
	 */
	public void onSetSuccess() {
		dispatcher.dispatchTask(new Runnable() {
			@Override
			public final void run() {

				if (call.observer.getIceGatheringState() == PeerConnection.IceGatheringState.COMPLETE
						|| call.getLocalDescription() == null
						|| !waitForIceGathering) {

					if (call.getLocalDescription() != null)
						localSdp = call.getLocalDescription().description;

					localSdp = Utils.changeZeroIPValues(localSdp);
					callback.onComplete(SdpNegotiationObserver.this, true,
							localSdp);
				}

				else {
					CompletionCallback completion = new CompletionCallback() {
						@Override
						public final void onComplete() {

							// Re-reads the local description after the wait, so gathered
							// candidates are included; if it is null, the step reports false.
							if (call.getLocalDescription() != null) {
								localSdp = call.getLocalDescription().description;
								callback.onComplete(SdpNegotiationObserver.this,
										true, localSdp);
							} else {
								callback.onComplete(SdpNegotiationObserver.this,
										false, localSdp);
							}
						}
					};
					call.observer.startIceCollection(completion);
				}

				call.getMediaState();
			}
		});
	}

	/**
	 * In every call from this class, the string argument carries SDP text.
	 */
	interface SdpCompletionCallback {
		void onComplete(SdpNegotiationObserver observer, boolean status,
				String errorMessages);
	}

}
