/*
 * Opens the front camera, id 1, through a vendor framework jar instead of the standard API. Other
 * ids, and any failure to load, fall back to the parent's default open.
 */
package com.talsatix.camera;

import android.hardware.Camera;

import dalvik.system.PathClassLoader;

import java.lang.reflect.InvocationTargetException;

import static com.talsatix.log.LogManager.logger;

public final class MyTouchCameraWrapper extends AndroidCameraWrapper{
	@Override
	protected final Camera createCamera(int cameraId){
		if (cameraId == 1 ){//Front Camera
			final String FrontCameraJarPath= "/system/framework/com.htc.hardware.twinCamDevice.jar";
			final String Cameracompatibility="com.htc.hardware.twinCamDevice.FrontFacingCamera";
			final String FAILURE_STRING= "MyTouchCameraWrapper: Failed to load MyTouch front camera";
			try {
				// A fresh class loader over the jar is made on every call. The static
				// getFrontFacingCamera factory is invoked with a null receiver, and its result is
				// cast to Camera.
				PathClassLoader myTouchClassLoader = new PathClassLoader(FrontCameraJarPath, "/sdcard", ClassLoader.getSystemClassLoader());
				Camera camera = (Camera) myTouchClassLoader.loadClass(Cameracompatibility).getMethod("getFrontFacingCamera").invoke(null);
				return  camera;
			} catch (ClassNotFoundException e) {
				// Every reflection failure is logged and falls through to the default open below.
				logger.error(FAILURE_STRING);
				e.printStackTrace();
			} catch (SecurityException e) {
				logger.error(FAILURE_STRING);
                e.printStackTrace();
			} catch (NoSuchMethodException e) {
				logger.error(FAILURE_STRING);
                e.printStackTrace();
			} catch (IllegalArgumentException e) {
				logger.error(FAILURE_STRING);
                e.printStackTrace();
			} catch (IllegalAccessException e) {
				logger.error(FAILURE_STRING);
                e.printStackTrace();
			} catch (InvocationTargetException e) {
				logger.error(FAILURE_STRING);
                e.printStackTrace();
			}
						
		}
		return super.createCamera(cameraId);
	}
}
