package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which cannot run here. Only the
 * members the project calls are present.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
    }

    public void release() {
        rendererEvents = null;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /** Nothing is drawn; a change of frame size is reported as the engine would. */
    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events = rendererEvents;
        if (events == null) {
            return;
        }
        int width = frame.getBuffer().getWidth();
        int height = frame.getBuffer().getHeight();
        if (width != frameWidth || height != frameHeight || frame.getRotation() != frameRotation) {
            if (frameWidth == 0) {
                events.onFirstFrameRendered();
            }
            frameWidth = width;
            frameHeight = height;
            frameRotation = frame.getRotation();
            events.onFrameResolutionChanged(width, height, frameRotation);
        }
    }
}
