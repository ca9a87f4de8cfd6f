/*
 * Wraps a completion callback so that the SDP string it receives is passed through
 * Utils.setBitrate before being forwarded. The bitrate comes from the parent observer's call
 * receive-bandwidth setting, and the observer and status are forwarded unchanged to the downstream
 * callback.
 */
package com.ixroto.mobile.core.webrtc;

import com.ixroto.mobile.core.webrtc.utils.Utils;

final class BitrateAdjustingSdpCallback implements SdpNegotiationObserver.SdpCompletionCallback {
    private final SdpNegotiationObserver parentCallback;
    private final SdpNegotiationObserver.SdpCompletionCallback downstreamCallback;

    BitrateAdjustingSdpCallback(SdpNegotiationObserver parentCallback, SdpNegotiationObserver.SdpCompletionCallback downstreamCallback) {
        this.parentCallback = parentCallback;
        this.downstreamCallback = downstreamCallback;
    }

    @Override
    public final void onComplete(SdpNegotiationObserver sdpNegotiationObserver, boolean status, String errorMessages) {
        // The parent's call field is read when the callback fires, not at construction, so it uses
        // whatever call the parent observer last stored.
        downstreamCallback.onComplete(sdpNegotiationObserver, status,
                Utils.setBitrate(errorMessages, parentCallback.call.getReceiveBandwidthSetting()));
    }
}
