/*
 * Opens cameras for one specific device, changing only how the front-facing camera is obtained;
 * other camera ids go straight to AndroidCameraWrapper. On API level 8 the front camera is opened
 * through a vendor CameraExtensions class found by reflection, with the standard open as fallback.
 * On other levels the standard camera is opened and then a DualCameraSwitch method, if the
 * returned object has one, is invoked to point it at the front sensor. Every reflection failure is
 * logged and swallowed, so createCamera returns whatever camera was obtained, possibly null.
 */
package com.talsatix.camera;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.support.annotation.Nullable;

import com.talsatix.DeviceDetector;
import com.talsatix.log.LogManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Camera driver for Dell Streak.
 * 
 */
public final class DellStreakCameraWrapper extends AndroidCameraWrapper {
    @Override
    protected final @Nullable
    Camera createCamera(int cameraId) {

        // Only CAMERA_FACING_FRONT gets special handling; any other id returns the superclass
        // camera unchanged.
        if (cameraId != CameraInfo.CAMERA_FACING_FRONT) {
            return super.createCamera(cameraId);
        }

        // Declared final with one assignment in each branch, so both paths must set it, even if
        // only to null.
        final Camera cameraIns;

        // API level 8 opens the front camera through Dell's camera extensions
        if (DeviceDetector.getApiLevel() == 8) {
            cameraIns = internalGetCameraInstance();
        } else {
            // The superclass may return null, in which case the null check below skips the switch.
            cameraIns = super.createCamera(cameraId);
            if (cameraIns != null && cameraId == CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    // The switch method is looked up on the runtime class of the returned object,
                    // so it is found only when that class provides it; otherwise
                    // NoSuchMethodException is logged and the camera is returned as opened.
                    final Method dualCamera = cameraIns.getClass().getMethod(
                            "DualCameraSwitch", int.class);
                    dualCamera.invoke(cameraIns, CameraInfo.CAMERA_FACING_FRONT);
                } catch (SecurityException e) {
                    LogManager.logger
                            .b("VideoRecorder:init Error switching to front camera (Dell Streak) "
                                    + e.toString());
                } catch (NoSuchMethodException e) {
                    LogManager.logger
                            .b("VideoRecorder:init Error switching to front camera (Dell Streak) "
                                    + e.toString());
                } catch (IllegalArgumentException e) {
                    LogManager.logger
                            .b("VideoRecorder:init Error switching to front camera (Dell Streak) "
                                    + e.toString());
                } catch (IllegalAccessException e) {
                    LogManager.logger
                            .b("VideoRecorder:init Error switching to front camera (Dell Streak) "
                                    + e.toString());
                } catch (InvocationTargetException e) {
                    LogManager.logger
                            .b("VideoRecorder:init Error switching to front camera (Dell Streak) "
                                    + e.toString());
                }
            }
        }

        return cameraIns;
    }

    @Nullable
    private Camera internalGetCameraInstance() {
        Camera camera = null;

        try {
            // Class.forName throws ClassNotFoundException when the extensions class is absent;
            // that path ends in the fallback below.
            final Class<?> cameraClass = Class
                    .forName("com.dell.android.hardware.CameraExtensions");
            final Method openMethod = cameraClass.getMethod("open", int.class);
            if (openMethod != null) {
                // open is invoked as a static method, hence the null receiver, with the
                // front-facing id as its argument.
                final Camera cam = (Camera) openMethod.invoke(
                        null, CameraInfo.CAMERA_FACING_FRONT);
                camera = cam; // open front facing camera
            } else {
                LogManager.logger
                        .d("DellStreakCameraWrapper:internalGetCameraInstance method is null");
            }
        } catch (SecurityException e) {
            LogManager.logger
                    .e("DellStreakCameraWrapper:internalGetCameraInstance failed to open camera "
                            + e.toString());
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            LogManager.logger
                    .e("DellStreakCameraWrapper:internalGetCameraInstance failed to open camera "
                            + e.toString());
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            LogManager.logger
                    .e("DellStreakCameraWrapper:internalGetCameraInstance failed to open camera "
                            + e.toString());
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            LogManager.logger
                    .e("DellStreakCameraWrapper:internalGetCameraInstance failed to open camera "
                            + e.toString());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            LogManager.logger
                    .e("DellStreakCameraWrapper:internalGetCameraInstance failed to open camera "
                            + e.toString());
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            LogManager.logger
                    .e("DellStreakCameraWrapper:internalGetCameraInstance failed to open camera "
                            + e.toString());
            e.printStackTrace();
        }

        // Any failure above leaves camera null, so the standard front camera open is tried
        // instead, and that too may yield null.
        if (camera == null) {
            camera = super.createCamera(CameraInfo.CAMERA_FACING_FRONT);
        }

        return camera;
    }
}
