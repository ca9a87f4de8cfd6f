/*
 * Callback that SMSurfaceViewRenderer dispatches when the frame aspect ratio changes or the
 * renderer is released.
 */
package com.ixroto.mobile.core.webrtc.view;

public interface SMSurfaceViewRendererListener {
   
    void videoViewResolutionChanged();
}
