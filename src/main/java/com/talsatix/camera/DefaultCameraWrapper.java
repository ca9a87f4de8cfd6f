package com.talsatix.camera;

/**
 * The default wrapper
 */
public final class DefaultCameraWrapper extends AndroidCameraWrapper{
}
