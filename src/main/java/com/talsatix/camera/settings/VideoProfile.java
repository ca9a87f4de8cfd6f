/*
 * Contract for per-device camera rotation: whether needed, and its value.
 */
package com.talsatix.camera.settings;

public interface VideoProfile {
    boolean isRotationNeeded();

    int getRotation(int nativeCurrentCameraFacing);
}
