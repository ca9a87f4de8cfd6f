package org.webrtc;

/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which cannot run here. Only the
 * members the project calls are present.
 */
public class RtpSender {
    private final MediaStreamTrack track;
    private final DtmfSender dtmfSender;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
        this.dtmfSender = "audio".equals(track.kind()) ? new DtmfSender() : null;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public DtmfSender dtmf() {
        return dtmfSender;
    }
}
