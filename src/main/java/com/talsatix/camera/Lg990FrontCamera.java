/*
 * Camera wrapper that remembers the facing passed to createCamera. When that facing was the front
 * one, configure runs the base configuration first and then calls setCameraSensor(1) on the camera
 * parameters through reflection. Because the method is looked up at run time, a device whose
 * Camera.Parameters lacks it only produces a debug log and keeps the base configuration.
 */
package com.talsatix.camera;

import android.hardware.Camera;

import com.talsatix.log.LogManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Lg990FrontCamera extends AndroidCameraWrapper {
	
	/**
	 * Starts as the back facing, so configure applies no sensor switch unless createCamera ran
	 * first with the front facing.
	 */
	private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
	
	@Override
	public final void configure(int displayRotation, int wantedWidth,
			int wantedHeight) {
		super.configure(displayRotation, wantedWidth, wantedHeight);	
		Camera.Parameters cfg = camera.getParameters();			
		if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT)  {
			try  { 
				final Method setCameraSensor = Camera.Parameters.class.getMethod("setCameraSensor", new Class[] {Integer.TYPE });
				setCameraSensor.invoke(cfg, new Object[] { Integer.valueOf(1) });
				camera.setParameters(cfg);
			}catch (SecurityException e) {
				LogManager.logger.debug("LG990CameraWrapper:init Error switching to front camera (LG990) " +e.toString());
			} catch (NoSuchMethodException e) {
				LogManager.logger.debug("LG990CameraWrapper:init Error switching to front camera (LG990) " +e.toString());
			} catch (IllegalArgumentException e) {
				LogManager.logger.debug("LG990CameraWrapper:init Error switching to front camera (LG990) " +e.toString());
			} catch (IllegalAccessException e) {
				LogManager.logger.debug("LG990CameraWrapper:init Error switching to front camera (LG990) " +e.toString());
			} catch (InvocationTargetException e) {
				LogManager.logger.debug("LG990CameraWrapper:init Error switching to front camera (LG990) " +e.toString());
			} 
		}
	}
	
	@Override
	protected final Camera createCamera(int number) { 
		this.facing = number;
		return super.createCamera(number);
	}
}
