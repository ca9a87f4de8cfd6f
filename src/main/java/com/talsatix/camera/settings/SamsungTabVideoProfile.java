/*
 * Implements VideoProfile directly rather than through BaseVideoProfile, yet returns the same
 * values: no rotation, 0.
 */
package com.talsatix.camera.settings;

public final class SamsungTabVideoProfile implements VideoProfile {
    @Override
    public final int getRotation(int nativeCurrentCameraFacing) {
        return 0;
    }

    @Override
    public final boolean isRotationNeeded() {
        return false;
    }
}
