/*
 * Camera wrapper that records the facing given to createCamera. For the front facing, configure
 * runs the base configure, then sets the camera-index parameter to 1 and a 640x480 picture size.
 * It then reads the parameters back only to log each supported preview size.
 */
package com.talsatix.camera;

import android.hardware.Camera;

import com.talsatix.log.LogManager;

import java.util.List;

public final class LgOptimus3dCamera extends AndroidCameraWrapper {

	
	/**
	 * Stays 0 until createCamera sets it, so configure relies on that call coming first.
	 */
	private int facing;

	@Override
	protected final Camera createCamera(int cameraNumber) { 
		this.facing = cameraNumber;
		return super.createCamera(cameraNumber);
	}
	
	@Override
	public final void configure(int displayRotation, int wantedWidth,
			int wantedHeight) {
		super.configure(displayRotation, wantedWidth, wantedHeight);
		if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT)  {
			LogManager.logger.debug("LGOptimus3DCameraWrapper:setParameters switching to front camera..");
			Camera.Parameters config = camera.getParameters();	
			config.set("camera-index", 1);			
			config.setPictureSize(640, 480);			
			camera.setParameters(config);
			Camera.Parameters noWay = camera.getParameters();
			List<Camera.Size> resList = noWay.getSupportedPreviewSizes();				
			for(Camera.Size s : resList){
				LogManager.logger.verbose("LGOptimus3DCameraWrapper:setParameters "+ s.width + "x" + s.height);
			}
		}
	}
}
