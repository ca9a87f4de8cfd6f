package com.ixroto.mobile.api.utilities;

/**
 * Which source decides the camera orientation for video capture and rendering.
 */
public enum OrientationMode {
    /** The device's orientation sensor. */
    CAMERA_ORIENTATION_USES_DEVICE,
    /** The status bar (the screen) orientation. */
    CAMERA_ORIENTATION_USES_STATUS_BAR,
    /** Only the value set through rotateCameraOrientationToPosition. */
    CAMERA_ORIENTATION_USES_NONE
}
