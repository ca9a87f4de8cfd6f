package org.webrtc;

/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which cannot run here. Only the
 * members the project calls are present.
 */
public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    boolean isBackFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
