/*
 * Pairs a per-instance video-enabled flag, which is false until set, with a static lookup of the
 * video resolution from the registration service's current configuration.
 */
package com.ixroto.kandy.api.services.calls;

import android.hardware.Camera;

import com.ixroto.kandy.registration.RouteRegistrationCoreService;
import com.ixroto.mobile.api.utilities.Configuration;

/**
 * Configuration for video.
 */
public final class VideoSettings {
    private boolean videoEnabled = false;

    /**
     * Return video resolution.
     *
     * @see Camera.Size
     */
    public static Camera.Size getVideoResolution() {
        Configuration configuration = RouteRegistrationCoreService.getInstance().getAccessSettings().getConfiguration();

        // When no configuration is loaded the resolution is null, so callers must handle a missing
        // size.
        if (null != configuration) {
            return configuration.getVideoResolution();
        }

        return null;
    }

    /**
     * Determine whether its SIP video or audio call
     */
    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(final boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }
}
