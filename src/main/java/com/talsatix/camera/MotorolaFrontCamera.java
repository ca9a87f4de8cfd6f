/*
 * Gets the front camera from a vendor class that its own PathClassLoader loads from a framework
 * jar. The constructor resolves the FrontCamera class and its getFrontCamera method once and
 * records the outcome in available. createCamera uses that method only for front-facing requests
 * when available is true. In every other case it falls back to the inherited createCamera, as it
 * does after a failed invocation or a result that is null or not a Camera.
 */
package com.talsatix.camera;

import android.hardware.Camera;
import android.support.annotation.Nullable;

import com.talsatix.log.LogManager;

import dalvik.system.PathClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class MotorolaFrontCamera extends AndroidCameraWrapper {

    @Nullable private PathClassLoader loader = null;
    @Nullable private Class           frontCameraClass = null;
    private Method 			          frontCameraMethod;
    /**
     * True only when both the class and getFrontCamera were found; any lookup exception leaves it
     * false.
     */
    private boolean                   available = false;
    
    public MotorolaFrontCamera() {
   	 	  // Class loader for the Motorola front camera framework jar
          loader = new PathClassLoader("/system/framework/com.motorola.hardware.frontcamera.jar", "/sdcard", ClassLoader.getSystemClassLoader());
          // Try to load the FrontCamera class
          try {
              // Lookup exceptions are logged and swallowed, so construction does not fail when the
              // class or method is missing.
              frontCameraClass = loader.loadClass("com.motorola.hardware.frontcamera.FrontCamera");
              if (frontCameraClass != null) {
                  // check if the method is present
                  frontCameraMethod = frontCameraClass.getMethod("getFrontCamera");
                  available = (frontCameraMethod != null);
              }
          } catch (ClassNotFoundException e) {
       	   LogManager.logger.error("Error looking for motorola front camera " + e.toString());          	
          } catch (SecurityException e) {
       	   LogManager.logger.error("Error looking for motorola front camera " + e.toString());          	
          } catch (NoSuchMethodException e) {
       	   LogManager.logger.error("Error looking for motorola front camera " + e.toString());          	
          }
    }
    
    @Override
    protected final Camera createCamera(int number) {
        if (number == Camera.CameraInfo.CAMERA_FACING_FRONT && available) {
            try {
                // The method is static, so the receiver is null; the result is type-checked
                // because invoke returns Object.
                Object oCam = frontCameraMethod.invoke(null);
                if(oCam != null && oCam instanceof Camera){
               	 	return (Camera) oCam;
                }
            } catch (IllegalArgumentException e) {
                LogManager.logger.error("Error while openning the front camera " + e.toString());
            } catch (IllegalAccessException e) {
                LogManager.logger.error("Error while openning the front camera " + e.toString());
            } catch (InvocationTargetException e) {
                LogManager.logger.error("Error while openning the front camera " + e.toString());
            }
        }
        // take it as default
        return super.createCamera(number);
    }

}
