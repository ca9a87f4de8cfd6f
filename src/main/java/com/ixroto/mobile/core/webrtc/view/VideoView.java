/*
 * Frame layout that owns one SMSurfaceViewRenderer, created in the constructor and added as a
 * child on the WebRTC dispatcher. It forwards aspect ratio and mirroring calls to that renderer.
 * After release the renderer field is null, so getVideoAspectRatio returns 0 and setMirror does
 * nothing until getRenderer builds a new renderer.
 */
package com.ixroto.mobile.core.webrtc.view;

import android.content.Context;
import android.util.AttributeSet;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.utils.WebRTCThreadDispatcher;

import java.util.concurrent.CountDownLatch;

import org.webrtc.RendererCommon;

/**
 * 
 *         View For rendering video streams
 */
public class VideoView extends PercentFrameLayout {

    private final String TAG = "WebRTC.VideoView";

    private volatile SMSurfaceViewRenderer viewRenderer;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogManager.log(Constants.LogLevel.TRACE, TAG, "Creating VideoView");
        addRenderer(context);
    }

    private void addRenderer(final Context context) {
        LogManager.log(Constants.LogLevel.TRACE, TAG, "Creating View Renderer");
        // Blocks the caller until the dispatched addView has run; if the wait is interrupted, the
        // stack trace is printed and setup continues without waiting.
        final CountDownLatch latch = new CountDownLatch(1);
        viewRenderer = new SMSurfaceViewRenderer(context);
        WebRTCThreadDispatcher.getInstance().dispatchCallback(new Runnable() {

            @Override
            public void run() {
                addView(viewRenderer);
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        viewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
    }

    public SMSurfaceViewRenderer getRenderer() {
        if (viewRenderer == null) {
            // Rebuilds and reattaches a renderer after release has cleared the field.
            addRenderer(getContext());
        }
        return viewRenderer;
    }

    public float getVideoAspectRatio() {
        if (viewRenderer != null) {
            return viewRenderer.getVideoAspectRatio();
        } else {
            return 0.0f;
        }
    }

    public void release() {
        LogManager.log(Constants.LogLevel.TRACE, TAG, "Releasing Video View");
        // The removal is only queued, so the renderer below is released without waiting for it to
        // be detached.
        WebRTCThreadDispatcher.getInstance().dispatchCallback(new Runnable() {

            @Override
            public void run() {
                removeAllViews();

            }
        });
        if (viewRenderer != null) {
            viewRenderer.release();
            // Cleared so that later calls see no renderer and getRenderer creates a fresh one.
            viewRenderer = null;
        }
    }

    public void setMirror(boolean enable) {
        if (viewRenderer != null) {
            viewRenderer.setMirror(enable);
        }
    }
}
