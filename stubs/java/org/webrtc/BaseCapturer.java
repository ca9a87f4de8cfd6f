package org.webrtc;

import android.content.Context;

/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which cannot run here. Only the
 * members the project calls are present.
 */
/**
 * Capture life cycle shared by the camera and screen capturers: it reports start and stop to
 * the observer. No frames are produced.
 */
abstract class BaseCapturer implements VideoCapturer {
    private CapturerObserver observer;
    private boolean capturing;

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        capturing = true;
        if (observer != null) {
            observer.onCapturerStarted(true);
        }
    }

    @Override
    public void stopCapture() throws InterruptedException {
        if (capturing && observer != null) {
            observer.onCapturerStopped();
        }
        capturing = false;
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    @Override
    public void dispose() {
        observer = null;
    }
}
