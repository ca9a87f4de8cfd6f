/*
 * Default profile: no rotation needed, and a value of 0 for any facing argument.
 */
package com.talsatix.camera.settings;

public class BaseVideoProfile implements VideoProfile {
    @Override
    public int getRotation(int nativeCurrentCameraFacing) {
        return 0;
    }

    @Override
    public boolean isRotationNeeded() {
        return false;
    }
}
