/*
 * Adds a front camera setting to the standard wrapper: hasCamera records the camera id. configure
 * first lets the parent apply size and frame rate, then, for the front camera, sets "camera-id"
 * and applies size and frame rate again.
 */
package com.talsatix.camera;

import android.hardware.Camera;

import static com.talsatix.log.LogManager.logger;

/**
 * Camera wrapper for the Samsung P1.
 * When the front camera is used, the "camera-id" parameter is set to 2.
 */
public final class SamsungP1CameraWrapper extends AndroidCameraWrapper{

    private int cameraId = 1;	
    
    @Override
    public final boolean hasCamera(int cameraId)
    {
    	this.cameraId = cameraId;
    	return super.hasCamera(cameraId);
    }
    @Override
	public final void configure(int width, int height, int fps) {
    	
    	logger.debug("SamsungP1CameraWrapper:setParameters ");
    	
    	super.configure(width, height, fps);
    	
    	// Parameters are read again after the parent's setParameters, so the added value takes
    	// effect only through the second setParameters call.
    	Camera.Parameters parameters = camera.getParameters();
    	if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT)
    	{
        	logger.info("SamsungP1CameraWrapper:setParameters using front camera" );
    		parameters.set("camera-id", 2);    		
    	}

		parameters.setPreviewSize(width, height);
		parameters.setPreviewFrameRate(fps);		
		camera.setParameters(parameters);
	}
}
