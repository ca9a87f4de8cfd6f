/*
 * Applies a remote description in two passes. First it applies a copy with the video track
 * removed, with an ANSWER demoted to PRANSWER. Only if that succeeds is the original unmodified
 * SDP applied through the base class with the caller's callback. If the first pass fails, the
 * caller's callback gets false and the observer's localSdp.
 */
package com.ixroto.mobile.core.webrtc;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.utils.Utils;

import org.webrtc.SessionDescription;

final class NoVideoSdpObserver extends SdpNegotiationObserver {

	@Override
	public final void setRemoteSdp(final WebRTCCall call, final SessionDescription sdp,
			final SdpCompletionCallback completionCallback) {

		String originalSdp = Utils.modifySDPToRemoveVideoTrack(sdp.description);

		SessionDescription.Type originalType = sdp.type;

		// A provisional answer keeps negotiation open, so the final answer applied in the second
		// pass can still be set afterwards.
		if (originalType == SessionDescription.Type.ANSWER)
			originalType = SessionDescription.Type.PRANSWER;

		SessionDescription remoteSdp = new SessionDescription(originalType,
				originalSdp);

		super.setRemoteSdp(call, remoteSdp, new SdpCompletionCallback() {
			@Override
			public final void onComplete(SdpNegotiationObserver observer, boolean status,
					String errorMessages) {
				if (status) {
					LogManager.log(Constants.LogLevel.TRACE, logTag,
							"Remote media stream is dropped");

					// Calling super directly bypasses this override, so the original SDP is
					// applied as-is and is not stripped a second time.
					NoVideoSdpObserver.super.setRemoteSdp(call, sdp,
							completionCallback);
				} else {
					LogManager.log(Constants.LogLevel.ERROR, logTag,
							"Error occurred while trying to drop Remote media stream");
					completionCallback.onComplete(NoVideoSdpObserver.this, status, localSdp);
				}
			}
		});
	}
}
