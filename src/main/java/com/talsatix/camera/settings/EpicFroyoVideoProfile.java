/*
 * Requests rotation and returns 270 when the facing argument is 1, otherwise 0.
 */
package com.talsatix.camera.settings;

public final class EpicFroyoVideoProfile extends BaseVideoProfile {
    @Override
    public final int getRotation(int nativeCurrentCameraFacing) {
        if (nativeCurrentCameraFacing == 1) {
            return 270;
        }
        return 0;
    }

    @Override
    public final boolean isRotationNeeded() {
        return true;
    }
}
