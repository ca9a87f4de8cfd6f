package org.webrtc;

/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which cannot run here. Only the
 * members the project calls are present.
 */
public class VideoSource {
    private final boolean screencast;
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
        }
    };

    VideoSource(boolean screencast) {
        this.screencast = screencast;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
    }
}
