/*
 * Observer variant for trickle ICE. The wait for candidates completes immediately, and each new
 * candidate is sent as JSON to the call interface's onIceCandidate. The JSON holds the candidate
 * line, sdpMid and sdpMLineIndex.
 */
package com.ixroto.mobile.core.webrtc;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.utils.WebRTCThreadDispatcher;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

final class TricklePeerConnectionObserver extends PeerConnectionObserver {

	protected TricklePeerConnectionObserver() {
		logTag = "WebRTC.PCObserverTrickle";
		dispatcher = WebRTCThreadDispatcher.getInstance();
	}

	@Override
	protected final void startIceCollection(CompletionCallback completionBlock) {
		// Completes synchronously, so onSetSuccess reports right away with the current local
		// description.
		completionBlock.onComplete();
	}

	/**
	 * Replaces the base handler entirely; the relay check there is never needed, because
	 * startIceCollection here starts no timers.
	 */
	@Override
	public final void onIceCandidate(final IceCandidate candidate) {
		dispatcher.dispatchTask(new Runnable() {
			@Override
			public final void run() {
				LogManager.log(Constants.LogLevel.INFO, logTag,
						"New ICE Candidate: " + candidate);

				try {
					JSONObject candidateJSON = new JSONObject();
					candidateJSON.put("candidate", candidate.sdp);
					candidateJSON.put("sdpMid", candidate.sdpMid);
					candidateJSON.put("sdpMLineIndex",
							candidate.sdpMLineIndex);

					webRTCCall.getWebRTCCallInterface().onIceCandidate(
							candidateJSON);
				} catch (JSONException e) {
					LogManager.log(Constants.LogLevel.ERROR, logTag,
							"JSON parse exception", e);
				}
			}
		});
	}
}
