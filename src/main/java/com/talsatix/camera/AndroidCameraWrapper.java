/*
 * Adapts an android.hardware.Camera to the CameraDevice interface. hasCamera opens the device
 * through the overridable createCamera, which subclasses replace to get the camera another way,
 * and records an analytics event when that yields null. The opened camera is held in a protected
 * field and used by configure, the preview calls and release. configure reads it without a null
 * check, so hasCamera should succeed first.
 */
package com.talsatix.camera;

import android.hardware.Camera;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.SurfaceHolder;

import com.talsatix.DeviceDetector;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

import static com.talsatix.log.LogManager.logger;

public class AndroidCameraWrapper implements CameraDevice{
	protected Camera camera;
	protected boolean autoFocusEnabled = false;
	protected Method cancelAutoFocusMethod;
	private Method getSupportedSizesMethod;
	
	@NonNull
	private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			
		}
		
	};

    private int cameraId;

    @Override
	public boolean hasCamera(int cameraId) {
        this.cameraId = cameraId;
		camera = createCamera(cameraId);
        if (camera == null) {
            // Send failure to open camera
            GoogleAnalyticsManager.trackEvent(ReportCategory.ERRORS, CallEvent.FAILED_TO_GET_CAMERA_INSTANCE,
                    DeviceDetector.getManufacturer() + "/" + Build.MODEL, 0);
        }
		return (camera != null);
	}
	
	/**
	 * Hook that subclasses override to open the device another way; hasCamera treats a null return
	 * as no camera.
	 */
	protected Camera createCamera(int cameraId)
	{
		return Camera.open();
	}

	@Override
	public final void release() {
		logger.debug("AndroidCameraWrapperrelease: Thread"+ Thread.currentThread().getName() );
		if (camera != null){
			camera.release();
		}		
	}

	@Override
	public void configure(int width, int height, int fps) {
		logger.debug("AndroidCameraWrapper:setParametersThread "+ Thread.currentThread().getName());
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(width, height);
		parameters.setPreviewFrameRate(fps);
		camera.setParameters(parameters);
	}

	@Override
	public final void setPreviewDisplay(SurfaceHolder holder) throws IOException {
		if (camera != null){
			camera.setPreviewDisplay(holder);
		}		
	}
	
	@Override
	public final void startPreview(){
		if (camera != null){
			camera.startPreview();
		}

		// Auto focus starts only after the preview and only when autoFocusEnabled is set. Any
		// Throwable is caught and logged, so the preview keeps running.
		if (autoFocusEnabled) {
			try {
				camera.autoFocus(autoFocusCallback);
			} catch (Throwable throwable) {
				logger.error("AndroidCameraWrapper:startPreview" + " Error while activating the auto focus feature "
						+ throwable.toString());
			}
		}
	}

	@Override
	public final void stopPreview(){

		// Auto focus is cancelled before the preview stops, through the reflected
		// cancelAutoFocusMethod when one has been set. It is invoked with a single null argument,
		// and any failure is only logged.
		if (autoFocusEnabled) {
			try {
				if (cancelAutoFocusMethod != null) {
					cancelAutoFocusMethod.invoke(camera, new Object[]{null});
				}
			} catch (Throwable throwable) {
				logger.error("AndroidCameraWrapper:"+ "stopPreview" + " error while canceling the auto focus "
						+ throwable.toString());
			}
		}
		
		if (camera != null){
			camera.stopPreview();
		}		
	}
	
	@Override
	@Nullable
	public final List<Camera.Size> getPreviewSizes() {
		if (camera == null)
		{
			logger.error("AndroidCameraWrapper:getSupportedPreviewSizes"+ " Camera is NULL");
			return null;
		}
		
		// The supported sizes are read by reflection. The Method is looked up once and cached for
		// later calls, and any failure returns null, as a missing camera does.
		Camera.Parameters cameraParameters = camera.getParameters();
		try
		{
			if (getSupportedSizesMethod == null){
				getSupportedSizesMethod = cameraParameters.getClass().getMethod("getSupportedPreviewSizes");
			}
			List<Camera.Size> allPreviewSizes = (List<Camera.Size>)getSupportedSizesMethod.invoke(cameraParameters);
			return allPreviewSizes;
		}
		catch (Exception e) {
			logger.error("AndroidCameraWrapper:getSupportedPreviewSizes"+ " failed to get supported preview sizes");
            e.printStackTrace();
		}
		return null;
	}
	
}
