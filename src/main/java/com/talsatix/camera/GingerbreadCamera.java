/*
 * Finds the front and back cameras through reflection on android.hardware.Camera and its nested
 * CameraInfo class. It opens the front camera when id 1 is requested, and sets the preview display
 * orientation after the base configuration. The constructor scans every camera once and keeps the
 * ids in fields. createCamera records the requested id in cameraId3, which configure later uses to
 * look up that camera's mounting orientation. Both overrides fall back on, or begin with, the
 * AndroidCameraWrapper behaviour, and configure uses the superclass's camera field.
 */
package com.talsatix.camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.talsatix.DeviceDetector;
import com.talsatix.KandyApplication;
import com.talsatix.camera.settings.VideoProfile;
import com.talsatix.camera.settings.VideoProfileFactory;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class GingerbreadCamera extends AndroidCameraWrapper
{
    /**
     * Stays false, and frontCameraId stays 0, when no camera reports front facing; createCamera(1)
     * then opens camera 0.
     */
    private boolean frontCameraFound = false;
    private int frontCameraId = 0;
    /**
     * With several back cameras the last one scanned wins; the same holds for front cameras.
     */
    private int backCameraId = 0;
    /**
     * Id last passed to createCamera. configure reads it, so createCamera must run before
     * configure.
     */
    private int cameraId3 = 0;
    /**
     * Reused scratch object: after the scan it holds the info of the last camera scanned.
     */
    final private Object cameraInfo;
    /**
     * Info of the last non-front camera found in the scan.
     */
    final private Object backCameraInfo;
    final private Method getCameraInfoMethod;
    final private Method openMethod;
    final private Method getNumberOfCamerasMethod;
    final private Field orientationField;
    final private Field facingField;
    final private int frontFacingValue;
    final private Field frontFacingField;
    /**
     * Degrees last applied by configure; 0 until a configure call succeeds.
     */
    private int displayOrientation = 0;
    
    @SuppressWarnings("rawtypes")
    final private Class cameraInfoClass;
    
    public GingerbreadCamera()
    {
        Object tmpCameraInfo = null;
        Object tmpBackCameraInfo = null;
        Method tmpGetCameraInfoMethod = null;
        Method tmpOpenMethod = null;
        Class tmpCameraInfoClass = null;
        Method tmpGetNumberOfCamerasMethod = null;
        Field tmpOrientationField = null;
        Field tmpFacingField = null;
        Field tmpFrontFacingField = null;
        int tmpFrontFacingValue = 0;
        
        try
        {
            Class[] classes = Camera.class.getClasses();
            for (Class clas : classes)
            {
                // The nested CameraInfo class is picked by canonical name from Camera's public
                // member classes rather than referenced directly.
                if (clas.getCanonicalName().equals("android.hardware.Camera.CameraInfo"))
                {
                    tmpCameraInfoClass = clas;
                }
            }
            tmpCameraInfo = tmpCameraInfoClass.newInstance();
            tmpBackCameraInfo = tmpCameraInfoClass.newInstance();
            tmpOrientationField = tmpCameraInfoClass.getField("orientation");
            tmpFacingField = tmpCameraInfoClass.getField("facing");
            // CAMERA_FACING_FRONT is a static field, so getInt takes null as the instance.
            tmpFrontFacingField = tmpCameraInfoClass.getField("CAMERA_FACING_FRONT");
            tmpFrontFacingValue = tmpFrontFacingField.getInt(null);
            
            Method[] methods = Camera.class.getMethods();
            for (Method method : methods)
            {
                // getCameraInfo and getNumberOfCameras are matched by name alone. open is matched
                // only in its one-int-argument form, so the no-argument Camera.open is skipped.
                if (method.getName().equals("getCameraInfo"))
                {
                    tmpGetCameraInfoMethod = method;
                }
                else if (method.getName().equals("open")
                        && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0].equals(int.class))
                {
                    tmpOpenMethod = method;
                }
                else if (method.getName().equals("getNumberOfCameras"))
                {
                    tmpGetNumberOfCamerasMethod = method;
                }
            }
            
            // Static methods are invoked with a null receiver. The Integer result unboxes to the
            // camera count, and zero cameras skip the loop.
            int numberOfCameras = (Integer)tmpGetNumberOfCamerasMethod.invoke(null);
            
            for (int i = 0; i < numberOfCameras; i++)
            {
                // getCameraInfo fills the passed object in place.
                tmpGetCameraInfoMethod.invoke(null, i, tmpCameraInfo);
                int facing = tmpFacingField.getInt(tmpCameraInfo);
                if (facing == tmpFrontFacingValue)
                {
                    frontCameraFound = true;
                    frontCameraId = i;
                    com.talsatix.log.LogManager.logger
                        .w("GingerbreadCameraWrapper:GingerbreadCameraWrapper front camera found. Id=" + i);
                }
                else
                {
                    // The info is fetched again into backCameraInfo because tmpCameraInfo is
                    // overwritten on the next pass.
                    backCameraId = i;
                    // store the back camera info
                    tmpGetCameraInfoMethod.invoke(null, i, tmpBackCameraInfo);
                }
            }
        }
        catch (SecurityException e)
        {
            com.talsatix.log.LogManager.logger
                    .e("AndroidCameraWrapper:supportsFrontCamera Error while searching for the front camera. "
                            + e.toString());
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            com.talsatix.log.LogManager.logger
                    .e("AndroidCameraWrapper:supportsFrontCamera Error while searching for the front camera. "
                            + e.toString());
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            com.talsatix.log.LogManager.logger
                    .e("AndroidCameraWrapper:supportsFrontCamera Error while searching for the front camera. "
                            + e.toString());
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            com.talsatix.log.LogManager.logger
                    .e("AndroidCameraWrapper:supportsFrontCamera Error while searching for the front camera. "
                            + e.toString());
            e.printStackTrace();
        }
        catch (InstantiationException e)
        {
            com.talsatix.log.LogManager.logger
                    .e("AndroidCameraWrapper:supportsFrontCamera Error while searching for the front camera. "
                            + e.toString());
            e.printStackTrace();
        }
        catch (NoSuchFieldException e)
        {
            com.talsatix.log.LogManager.logger
                    .e("AndroidCameraWrapper:supportsFrontCamera Error while searching for the front camera. "
                            + e.toString());
            e.printStackTrace();
        }
        // The finals are assigned once, after the try. A caught failure part-way through leaves
        // the later lookups null and frontFacingValue 0, while ids already found are kept.
        cameraInfo = tmpCameraInfo;
        openMethod = tmpOpenMethod;
        cameraInfoClass = tmpCameraInfoClass;
        getNumberOfCamerasMethod = tmpGetNumberOfCamerasMethod;
        getCameraInfoMethod = tmpGetCameraInfoMethod;
        orientationField = tmpOrientationField;
        facingField = tmpFacingField;
        frontFacingValue = tmpFrontFacingValue;
        frontFacingField = tmpFrontFacingField;
        backCameraInfo = tmpBackCameraInfo;
    }
    
    @Override
    protected Camera createCamera(int cameraId)
    {
        cameraId3 = cameraId;
        
        // Only id 1 is remapped to the front camera's real index. Any other id, or a failed open,
        // goes to the superclass lookup.
        if (cameraId == 1)
        {
            try
            {
                // Camera.open throws a RuntimeException when the camera is in use or cannot be
                // opened; the catches below log it and fall through.
                return android.hardware.Camera.open(frontCameraId);
            }
            catch (IllegalArgumentException e)
            {
               
                com.talsatix.log.LogManager.logger
                        .e("GingerbreadCameraWrapper:internalGetCameraInstance IllegalArgumentException failed to load front camera."
                                + e.toString());
                e.printStackTrace();
            }
            catch (RuntimeException e)
            {
               
                com.talsatix.log.LogManager.logger
                        .e("GingerbreadCameraWrapper:internalGetCameraInstance RuntimeException failed to load front camera."
                                + e.toString());
                e.printStackTrace();
            }
        }
        // Fall back to the default camera lookup
        return super.createCamera(cameraId);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.talsatix.camera.CameraDevice#configure(int, int, int)
     */
    @Override
    public void configure(
            int width,
            int height,
            int frameRate)
    {
        // The superclass runs first, and the orientation code below uses the camera field it
        // leaves set.
        super.configure(width, height, frameRate);
        
        // On older API levels only the superclass configuration is applied.
        if (DeviceDetector.getApiLevel() >= Build.VERSION_CODES.GINGERBREAD)
        {
            int newDisplayOrientation;
            WindowManager windowManager = (WindowManager)KandyApplication.getInstance().getAppContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            
            int displayRotation;
            try
            {
                int rotation = display.getRotation();
                com.talsatix.log.LogManager.logger
                        .d("GingerbreadCameraWrapper:setPreviewDisplay using custom displayRotation="
                                + rotation);
                // Maps the Surface rotation constant to degrees; an unknown value counts as 0.
                switch (rotation)
                {
                    case Surface.ROTATION_90: // landscape mode - home key on right
                        displayRotation = 90;
                        break;
                    case Surface.ROTATION_180: // inverse portrait mode - home key above
                                               // (not supported on all devices)
                        displayRotation = 180;
                        break;
                    case Surface.ROTATION_270: // landscape mode - home key on left
                        displayRotation = 270;
                        break;
                    case Surface.ROTATION_0: // "natural" orientation - home key below
                    default:
                        displayRotation = 0;
                }
                VideoProfile instance = VideoProfileFactory.getProfile();
                // When the device profile asks for it, its fixed rotation for this camera id
                // replaces the computed value.
                if (instance.isRotationNeeded())
                {
                    newDisplayOrientation = instance.getRotation(cameraId3);
                    com.talsatix.log.LogManager.logger
                            .d("GingerbreadCameraWrapper:setPreviewDisplay using custom value "
                                    + newDisplayOrientation);
                }
                else
                {
                    Camera.CameraInfo camInfo = new CameraInfo();
                    // An id at or beyond the camera count is replaced by 0. For example, with one
                    // camera, cameraId3 of 1 reads camera 0's info.
                    Camera.getCameraInfo(cameraId3 < Camera.getNumberOfCameras() ? cameraId3 : 0,
                            camInfo);
                    com.talsatix.log.LogManager.logger
                            .d("GingerbreadCameraWrapper:setPreviewDisplay using custom info.orientation="
                                    + camInfo.orientation + ",degrees=" + displayRotation);
                    // cameraId3 is compared with the CAMERA_FACING_FRONT constant (1), so id 1
                    // takes the mirrored formula.
                    if (cameraId3 == CameraInfo.CAMERA_FACING_FRONT)
                    {
                        // Adds the mounting and display angles, then takes the complement.
                        // Example: orientation 270 with rotation 90 gives (270+90)%360 = 0, then
                        // 360-0 = 360, and the outer %360 gives 0; the same orientation with
                        // rotation 0 gives 270, then 90.
                        newDisplayOrientation = (360 - (camInfo.orientation + displayRotation) % 360) % 360;
                    }
                    else
                    {
                        // Subtracts the display angle, adding 360 to keep the value non-negative.
                        // Example: orientation 90 with rotation 270 gives (90-270+360)%360 = 180.
                        newDisplayOrientation = (camInfo.orientation - displayRotation + 360) % 360;
                    }
                }
                // Any exception in this block, including a null camera, is caught below and only
                // logged, so displayOrientation keeps its old value.
                camera.setDisplayOrientation(newDisplayOrientation);
                displayOrientation = newDisplayOrientation;
                com.talsatix.log.LogManager.logger
                        .i("GingerbreadCameraWrapper:setPreviewDisplay Camera display orientation set to "
                                + newDisplayOrientation);
            }
            catch (Exception e)
            {
                
                com.talsatix.log.LogManager.logger
                        .e("GingerbreadCameraWrapper:setPreviewDisplay Error while using camera");
                e.printStackTrace();
            }
        }
    }
}
