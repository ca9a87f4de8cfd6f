/*
 * Extends the WebRTC SurfaceViewRenderer to record the aspect ratio of incoming frames and to
 * notify a listener through ThreadManager dispatch. It notifies when the frame resolution changes
 * and when the renderer is released. init stores the listener and hooks the frame events. release
 * zeroes the ratio, queues a final notification that clears the listener, then releases the base
 * renderer.
 */
package com.ixroto.mobile.core.webrtc.view;

import android.content.Context;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.impl.utilities.concurency.ThreadManager;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class SMSurfaceViewRenderer extends SurfaceViewRenderer {

    private float videoAspectRatio;
    private SMSurfaceViewRendererListener surfaceViewRendererListener;
    
    protected float getVideoAspectRatio() {
        return videoAspectRatio;
    }

    public SMSurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context context, final SMSurfaceViewRendererListener listener) {
        surfaceViewRendererListener = listener;
        super.init(context, new RendererCommon.RendererEvents() {

            @Override
            public void onFrameResolutionChanged(int width, int height, int rotation) {
                LogManager.log(Constants.LogLevel.TRACE, "SMSurfaceViewRenderer", "FrameResolutionChanged - width : " + width +", heigth : " + height + "rotation : "+ rotation);
                // A 640x480 frame gives 1.333; with rotation 90 or 270 it is inverted to 0.75, the
                // ratio as displayed. A height of 0 gives Infinity or NaN through float division.
                videoAspectRatio = (float) width / height;
                if (rotation == 90 || rotation == 270) {
                    videoAspectRatio = 1 / videoAspectRatio;
                }
                ThreadManager.getInstance().dispatch(new Runnable() {

                    @Override
                    public void run() {
                        // Calls the listener passed to init directly, not the field, so clearing
                        // the field in release does not stop these notifications.
                        listener.videoViewResolutionChanged();
                    }
                });
            }

            @Override
            public void onFirstFrameRendered() {

            }
        });
    }
    
    @Override
    public void release() {
        // Zeroed first so that anything reading the ratio after release gets 0.
        videoAspectRatio = 0.0F;
        ThreadManager.getInstance().dispatch(new Runnable() {
            
            @Override
            public void run() {
                if(surfaceViewRendererListener != null) {
                    surfaceViewRendererListener.videoViewResolutionChanged();
                    surfaceViewRendererListener = null;
                }
            }
        });
        super.release();
    }
}
