package com.ixroto.kandy.api.services.calls;

public final class VideoResolution {

    private VideoResolution() {
    }

    /** The video resolution the calls use (the configuration's), null while none is set. */
    public static android.hardware.Camera.Size a() {
        return VideoSettings.getVideoResolution();
    }
}
