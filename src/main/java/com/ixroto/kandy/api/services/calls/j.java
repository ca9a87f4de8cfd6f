package com.ixroto.kandy.api.services.calls;

public final class j {
    private static android.hardware.Camera.Size resolution;

    private j() {
    }

    /** The video resolution the calls use, null until one is set. */
    public static android.hardware.Camera.Size a() {
        return resolution;
    }

    public static void a(android.hardware.Camera.Size size) {
        resolution = size;
    }
}
