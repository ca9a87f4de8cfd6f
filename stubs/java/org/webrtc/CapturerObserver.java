package org.webrtc;

/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which cannot run here. Only the
 * members the project calls are present.
 */
public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
