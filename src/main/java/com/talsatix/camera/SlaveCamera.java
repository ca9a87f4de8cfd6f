/*
 * Adds an inner camera, reached through the class android.hardware.CameraSlave by reflection, on
 * devices whose /sys/camera/sensor file says one exists. The first constructor call reads the
 * file, loads the class and caches its no-argument open method in static fields. createCamera uses
 * that method for id 1 and otherwise defers to AndroidCameraWrapper. configure sets the picture
 * rotation parameter to 180 degrees after the base configuration.
 */
package com.talsatix.camera;

import android.hardware.Camera;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

public final class SlaveCamera extends AndroidCameraWrapper {

	/**
	 * Static state shared by all instances. initialized is set only after the file was read, so a
	 * missing or unreadable file makes every new instance try again.
	 */
	private static boolean initialized = false;
	private static boolean hasSlaveCamera = false;
	private static Class slaveCameraClass = null;
	private static Method slaveOpenMethod = null;

	public SlaveCamera() {
		if (!initialized) {
			// The sensor description tells whether an inner camera exists
			Properties properties = new Properties();
			InputStream sensorFileReader = null;
			try {
				sensorFileReader = new FileInputStream(new File(
						"/sys/camera/sensor"));
				// The file is parsed as Java properties, that is, key=value lines.
				properties.load(sensorFileReader);
			} catch (FileNotFoundException e) {
				
				com.talsatix.log.LogManager.logger
						.e("IdeosS7EclairCameraWrapper No camera found.");
				return;
			} catch (IOException e) {
				
				com.talsatix.log.LogManager.logger
						.e("IdeosS7EclairCameraWrapper No camera found.");
				return;
			} finally {
				if (sensorFileReader != null) {
					try {
						sensorFileReader.close();
					} catch (IOException e) {
						
						com.talsatix.log.LogManager.logger
								.e("IdeosS7EclairCameraWrapper "
										+ e.toString());
					}
				}
			}
			// Only the value true, in any letter case, counts; a missing key yields null and
			// therefore false.
			hasSlaveCamera = "true".equalsIgnoreCase(properties
					.getProperty("INNER_CAMERA"));
			if (hasSlaveCamera) {
				try {
					slaveCameraClass = Class
							.forName("android.hardware.CameraSlave");
					if (slaveCameraClass != null) {
						// A null parameter array selects the no-argument open.
						slaveOpenMethod = slaveCameraClass.getMethod("open",
								(Class[]) null);
						if (slaveOpenMethod == null) {
							hasSlaveCamera = false;
						}
					}
				} catch (ClassNotFoundException e) {
					
					com.talsatix.log.LogManager.logger
							.e("IdeosS7EclairCameraWrapper:IdeosS7EclairCameraWrapper Error loading slave camera class.");
					e.printStackTrace();
				} catch (SecurityException e) {
					
					com.talsatix.log.LogManager.logger
							.e("IdeosS7EclairCameraWrapper:IdeosS7EclairCameraWrapper Error loading slave camera class.");
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					
					com.talsatix.log.LogManager.logger
							.e("IdeosS7EclairCameraWrapper:IdeosS7EclairCameraWrapper Error loading slave camera class.");
					e.printStackTrace();
				}
			}
			initialized = true;

		}
	}

	@Override
	protected Camera createCamera(int cameraId) {
		// All three conditions must hold. Otherwise, or when the reflective call throws, the
		// superclass opens the camera.
		if (cameraId == 1 && hasSlaveCamera && slaveOpenMethod != null) {
			try {
				// open is static, so the receiver is null; InvocationTargetException wraps
				// anything open itself throws.
				return (Camera) slaveOpenMethod
						.invoke(null, (Object[]) null);
			} catch (IllegalArgumentException e) {
				
				com.talsatix.log.LogManager.logger
						.e("IdeosS7EclairCameraWrapper:internalGetCameraInstance error while opening the slave camera");
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				
				com.talsatix.log.LogManager.logger
						.e("IdeosS7EclairCameraWrapper:internalGetCameraInstance error while opening the slave camera");
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				
				com.talsatix.log.LogManager.logger
						.e("IdeosS7EclairCameraWrapper:internalGetCameraInstance error while opening the slave camera");
				e.printStackTrace();
			}
		}
		// Fall back to the default camera lookup
		return super.createCamera(cameraId);
	}

	@Override
	public void configure(
            int width,
            int height,
            int frameRate) {
		super.configure(width, height, frameRate);
		Camera.Parameters parameters = camera.getParameters();
		// The rotation parameter for captured pictures is set to 180 degrees, whichever camera
		// this wrapper opened.
		parameters.setRotation(180);
		camera.setParameters(parameters);
	}
}
