/*
 * Camera wrapper that stores the facing number from createCamera and, after the base configure,
 * writes it into the video-input camera parameter.
 */
package com.talsatix.camera;

import android.hardware.Camera;

public final class VideoInputCamera extends AndroidCameraWrapper {
	
	/**
	 * Written as 0 if configure runs before createCamera.
	 */
	private int facing = 0;

	@Override
	public final void configure(int displayRotation, int wantedWidth, int wantedHeight) {
		super.configure(displayRotation, wantedWidth, wantedHeight);
		Camera.Parameters cfg = camera.getParameters();	
		cfg.set("video-input",  facing);
		camera.setParameters(cfg);
	}

	@Override
	protected final Camera createCamera(int number) {
		this.facing = number;
		return super.createCamera(number);
	}	
}
