/*
 * Opens the front camera through a device-specific static getCamera method found by reflection,
 * and uses the standard AndroidCameraWrapper path for any other id or when that lookup fails.
 */
package com.talsatix.camera;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;

import com.talsatix.log.LogManager;

import java.lang.reflect.Method;

/**
 * Camera driver for ViewPad
 * 
 */
public final class ViewPadCameraWrapper extends AndroidCameraWrapper {

    @Override
    protected final Camera createCamera(int cameraId) {
        if (cameraId == CameraInfo.CAMERA_FACING_FRONT) {
            try {
                final Class<?> cameraClass = Class
                        .forName("android.hardware.FihFrontFacingCamera");
                final Method getCameraMethod = cameraClass.getMethod("getCamera");

                return (Camera) getCameraMethod.invoke(null);
            } catch (Exception e) {
                LogManager.logger
                        .e("ViewPadCameraWrapper: error while loading ViewPad front camera class. "
                                + e.toString());
            }
        }

        return super.createCamera(cameraId);
    }

}
