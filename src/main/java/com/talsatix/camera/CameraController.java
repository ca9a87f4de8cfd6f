/*
 * Picks one concrete CameraDevice implementation once, at construction, and forwards every
 * CameraDevice call to it unchanged. The choice depends on the Android API level: level 9 and
 * above always get GingerbreadCamera, while older levels switch on DeviceDetector's device index
 * and fall back to AndroidCameraWrapper for any index not listed. The chosen wrapper is never
 * replaced, so all methods share that one instance, and callers must follow whatever call order it
 * needs, since the delegates add no checks of their own.
 */
package com.talsatix.camera;

import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;

import com.talsatix.DeviceDetector;
import com.talsatix.log.LogManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

public final class CameraController implements CameraDevice {

    /**
     * Assigned exactly once in the constructor, in every branch, so it is never null after
     * construction.
     */
    private CameraDevice cameraWrapper;

    public CameraController() {

        // SDK_INT is read by reflection; on failure the SDK string is parsed instead
        int apiLevel = 0;
        try {
            Field getField = Build.VERSION.class.getField("SDK_INT");
            // getInt(null) works because SDK_INT is a static field, so there is no receiver
            // object.
            apiLevel = getField.getInt(null);
        } catch (SecurityException e1) {
            LogManager.logger
                    .e("CameraController:CameraController Failed to get the SDK number."
                            + e1.toString());
            e1.printStackTrace();
        } catch (NoSuchFieldException e1) {
            LogManager.logger
                    .e("CameraController:CameraController Failed to get the SDK number."
                            + e1.toString());
            e1.printStackTrace();
        } catch (IllegalArgumentException e1) {
            LogManager.logger
                    .e("CameraController:CameraController Failed to get the SDK number."
                            + e1.toString());
            e1.printStackTrace();
        } catch (IllegalAccessException e1) {
            LogManager.logger
                    .e("CameraController:CameraController Failed to get the SDK number."
                            + e1.toString());
            e1.printStackTrace();
        }
        // apiLevel is still 0 when one of the catches above ran; parsing Build.VERSION.SDK then
        // supplies the level, and a non-numeric string would throw NumberFormatException out of
        // the constructor.
        if (apiLevel == 0) {
            apiLevel = Integer.parseInt(Build.VERSION.SDK);
        }

        // Example: a level of 10 takes this branch whatever the device index; a level of 8 goes on
        // to the per-device switch.
        if (apiLevel >= 9) {
            LogManager.logger
                    .b("CameraController:CameraController new GingerbreadCameraWrapper");
            cameraWrapper = new GingerbreadCamera();
        } else {
            // Several indices can share one wrapper (for instance 11, 13 and 14 all map to
            // SamsungP1CameraWrapper), and an index not listed gets AndroidCameraWrapper.
            switch (DeviceDetector.getDeviceIndex()) {
            case 6:
                LogManager.logger
                        .b("CameraController:CameraController new DellStreakCameraWrapper");
                cameraWrapper = new DellStreakCameraWrapper();
                break;
            case 8:
                LogManager.logger
                        .b("CameraController:CameraController new ToshibaCameraWrapper");
                cameraWrapper = new DefaultCameraWrapper();
                break;
            case 10:
            case 18:
            case 35:
            case 39:
            case 40:
                LogManager.logger
                        .b("CameraController:CameraController new SamsungCameraWrapper");
                cameraWrapper = new SamsungCameraWrapper();
                break;
            case 11:
            case 13:
            case 14:
                LogManager.logger
                        .b("CameraController:CameraController new SamsungP1CameraWrapper");
                cameraWrapper = new SamsungP1CameraWrapper();
                break;
            case 21:
                LogManager.logger
                        .b("CameraController:CameraController new LG990CameraWrapper");
                cameraWrapper = new Lg990FrontCamera();
                break;
            case 22:
            case 28:
                LogManager.logger
                        .b("CameraController:CameraController new ViewPadCameraWrapper");
                cameraWrapper = new ViewPadCameraWrapper();
                break;
            case 23:
            case 32:
                LogManager.logger
                        .b("CameraController:CameraController new MyTouchCameraWrapper");
                cameraWrapper = new MyTouchCameraWrapper();
                break;
            case 26:
                LogManager.logger
                        .b("CameraController:CameraController new IdeosS7EclairCameraWrapper");
                cameraWrapper = new SlaveCamera();
                break;
            case 30:
            case 31:
                LogManager.logger
                        .b("CameraController:CameraController new MotorolaCameraWrapper");
                cameraWrapper = new MotorolaFrontCamera();
                break;
            case 34:
                LogManager.logger
                        .b("CameraController:CameraController new IncredibleSCameraWrapper");
                cameraWrapper = new HtcFrontCamera();
                break;
            case 46:
                LogManager.logger
                        .b("CameraController:CameraController new LGOptimus3DCameraWrapper");
                cameraWrapper = new LgOptimus3dCamera();
                break;
            case 48:
                LogManager.logger
                        .b("CameraController:CameraController new LGOptimusBlackCameraWrapper");
                cameraWrapper = new VideoInputCamera();
                break;
            default:
                LogManager.logger
                        .b("CameraController:CameraController new AndroidCameraWrapper");
                cameraWrapper = new AndroidCameraWrapper();
                break;
            }
        }
    }

    /**
     * Every CameraDevice method below delegates straight to cameraWrapper, so return values and
     * exceptions, such as IOException from setPreviewDisplay, come from the chosen wrapper.
     */
    @Override
    public boolean hasCamera(int cameraId) {
        return cameraWrapper.hasCamera(cameraId);
    }

    @Override
    public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
        cameraWrapper.setPreviewDisplay(holder);
    }

    @Override
    public void startPreview() {
        cameraWrapper.startPreview();
    }

    @Override
    public void stopPreview() {
        cameraWrapper.stopPreview();
    }

    @Override
    public void release() {
        // After release, later calls still go to the same wrapper object; this class keeps no
        // state of its own to reset.
        cameraWrapper.release();
    }

    /**
     * Parameters pass through untouched; any handling of cameraId, width and height is left to the
     * wrapper.
     */
    @Override
    public void configure(int cameraId, int width, int height) {
        cameraWrapper.configure(cameraId, width, height);
    }

    @Override
    public List<Camera.Size> getPreviewSizes() {
        return cameraWrapper.getPreviewSizes();
    }

}
