package org.webrtc;

/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which cannot run here. Only the
 * members the project calls are present.
 */
public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    interface CameraEventsHandler {
        void onCameraError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
