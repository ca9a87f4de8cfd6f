/*
 * For front-facing requests, looks up the static getCamera method of
 * android.hardware.HtcFrontFacingCamera by reflection and returns the Camera it yields. Every
 * other case falls back to the inherited createCamera: another facing, a null result, or any of
 * the caught reflection exceptions, which are only logged.
 */
package com.talsatix.camera;

import android.hardware.Camera;
import android.support.annotation.Nullable;

import com.talsatix.log.LogManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class HtcFrontCamera extends AndroidCameraWrapper {
	
	@Override
	@Nullable
	protected final Camera createCamera(int facing) {
		// Other facings skip reflection entirely and go straight to the base implementation at the
		// end.
		if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {	
			try  {
				 Class htcFFC = Class .forName("android.hardware.HtcFrontFacingCamera");
				 Method HFFCGetCamera = htcFFC.getMethod("getCamera");
				 if (HFFCGetCamera == null) {
					 LogManager.logger.error("IncredibleSCameraWrapper:internalGetCameraInstance method is null");
					 return super.createCamera(facing);
				 } else {
					 // getCamera is static, so invoke gets a null receiver and no arguments.
					 Object obj = HFFCGetCamera.invoke(null);
					 if (obj != null)    {
						 return (Camera) obj;
					 } else {
						 LogManager.logger.error("IncredibleSCameraWrapper:internalGetCameraInstance getCamera invoke returned null");
					 }
				 }
			}catch (ClassNotFoundException e) {
				LogManager.logger.error("IncredibleSCameraWrapper: Failed to load IncredibleS front camera");
				e.printStackTrace();
			}catch (SecurityException e) {
				LogManager.logger.error("IncredibleSCameraWrapper: Failed to load IncredibleS front camera");
				e.printStackTrace();
			}catch (NoSuchMethodException e){
				LogManager.logger.error("IncredibleSCameraWrapper: Failed to load IncredibleS front camera");
				e.printStackTrace();
			}catch (IllegalArgumentException e) {
				LogManager.logger.error("IncredibleSCameraWrapper: Failed to load IncredibleS front camera");
				e.printStackTrace();
			}catch (IllegalAccessException e){
				LogManager.logger.error("IncredibleSCameraWrapper: Failed to load IncredibleS front camera");
				e.printStackTrace();
			}catch (InvocationTargetException e) {
				LogManager.logger.error("IncredibleSCameraWrapper: Failed to load IncredibleS front camera");
				e.printStackTrace();
			}
		} 
		
		// Reached for non-front facings, after a null getCamera result, and after any caught
		// reflection exception, so the caller still receives the base class's camera.
		return super.createCamera(facing);
	}

}
