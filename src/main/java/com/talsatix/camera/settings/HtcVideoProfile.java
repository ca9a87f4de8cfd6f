/*
 * Always reports rotation needed and returns 90 for any facing; both methods are final, so
 * subclasses cannot change them.
 */
package com.talsatix.camera.settings;

public class HtcVideoProfile extends GingerbreadVideoProfile {
    @Override
    public final int getRotation(int nativeCurrentCameraFacing) {
        return 90;
    }

    @Override
    public final boolean isRotationNeeded() {
        return true;
    }
}
