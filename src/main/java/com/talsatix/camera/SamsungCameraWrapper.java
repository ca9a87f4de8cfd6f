/*
 * Drives the vendor SecCamera class entirely through reflection so it can serve as a CameraDevice.
 * The constructor loads that class from a system jar and keeps the working class loader in a
 * static field for later instances. It then looks up the camera methods and builds a proxy that
 * relays preview frames to previewCallback. hasCamera opens the instance through the static open
 * method. The configure, preview, display and release calls invoke the cached Methods on that
 * instance, so they rely on both the constructor lookups and a successful hasCamera.
 */
package com.talsatix.camera;

import android.hardware.Camera;
import android.support.annotation.Nullable;
import android.view.SurfaceHolder;

import com.talsatix.camera.settings.VideoProfile;
import com.talsatix.camera.settings.VideoProfileFactory;

import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import static com.talsatix.log.LogManager.logger;

public final class SamsungCameraWrapper implements CameraDevice{
	

	private Class secCameraClass;
	private Class parametersClass;	
	private Class previewCallbackClass;
	/**
	 * Holds the latest parameters object read from the camera; configure and getPreviewSizes both
	 * replace it.
	 */
	private Object parameters;
		
	@Nullable// Stays null if the SecCamera class or its release method could not be found.
	private Method releaseMethod;
	
	private Method setPreviewDisplayMethod;
	private Method setPreviewCallbackMethod;
	private Method startPreviewMethod;
	private Method stopPreviewMethod;
	private Method openMethod;
	private Method getParametersMethod;
	private Method setParametersMethod;
	private Method addCallbackBufferMethod;
	private Method getSupportedSizesMethod;
	
	
	private PreviewCallbackHandler previewHandler;
	private Object previewProxy;

    /**
     * The opened SecCamera object, set by hasCamera and cleared by a successful release.
     */
    private Object cameraInstance;
	
	private Camera.PreviewCallback previewCallback;
	
	/**
	 * Starts as 1, the value of CAMERA_FACING_FRONT, until hasCamera stores the real id; configure
	 * compares against it.
	 */
	private int cameraId = 1;

	/**
	 * The path loader is static and created only once, so every instance reuses it.
	 */
	private static PathClassLoader pathLoader;
	private static DexClassLoader dexLoader;
	
	/**
	 * Set to the loader that first found the SecCamera class; later constructors load through it
	 * directly.
	 */
	private static ClassLoader sharedLoader;
	
	public SamsungCameraWrapper(){
		previewHandler = new PreviewCallbackHandler();
		try{
			// A loader that already worked is reused. Otherwise the system jar loader is created
			// if needed and tried, and on success it becomes the shared loader.
			if (sharedLoader != null)
			{
				secCameraClass = sharedLoader.loadClass("com.sec.android.seccamera.SecCamera");
			}
			else if (secCameraClass != null)
			{
				sharedLoader = dexLoader;
			}
			else
			{
				if (pathLoader == null)
				{
					pathLoader = new PathClassLoader("/system/framework/seccamera.jar", 
							"/sdcard/example/output",
							ClassLoader.getSystemClassLoader());
				}

				try
				{
					secCameraClass = pathLoader.loadClass("com.sec.android.seccamera.SecCamera");
				}
				catch(ClassNotFoundException e)
				{
                    logger.warn("SamsungCameraWrapper:loadSecCameraClass Path Class loader failed" );
                    e.printStackTrace();
				}
				
				if (secCameraClass != null)
				{
					sharedLoader = pathLoader;
				}
			}
		}
		catch(ClassNotFoundException e)
		{
			// Reached when the shared loader fails to find the class; the class then stays null.
			logger.warn("SamsungCameraWrapper:SamsungCameraWrapper Failed to load class with the selected class loader");
            e.printStackTrace();
		}
		
		// Without the class, the Method fields and the proxy all stay null.
		if (secCameraClass == null)
		{
			logger.error("SamsungCameraWrapper:SamsungCameraWrapper Failed to load Samsung camera class");
		}
		else{
			try {
				logger.debug("SamsungCameraWrapper:SamsungCameraWrapper " + ((secCameraClass != null)? "Camera class loaded":" camera class is null"));
				
				// The preview callback interface is found among the public nested classes by its
				// canonical name. It is needed both for the setPreviewCallback lookup and for the
				// proxy.
				Class[] classes = secCameraClass.getClasses();
				for (int i = 0; i < classes.length; i++){
					if (classes[i].getCanonicalName().equals("com.sec.android.seccamera.SecCamera.PreviewCallback")){
						previewCallbackClass = classes[i];
						logger.debug("SamsungCameraWrapper:SamsungCameraWrapper "+"PreviewCallback Interface found.");
					}
				}
				// Each getMethod throws NoSuchMethodException when the method is absent. That
				// skips every lookup after it and leaves those fields null; release is looked up
				// first.
				releaseMethod = secCameraClass.getMethod("release");
				logger.debug("SamsungCameraWrapper:SamsungCameraWrapper " + ((releaseMethod != null)? releaseMethod.getName() + " found" : " release method not found"));
				
				setPreviewDisplayMethod = secCameraClass.getMethod("setPreviewDisplay", SurfaceHolder.class);
				logger.debug("SamsungCameraWrapper:SamsungCameraWrapper " +((setPreviewDisplayMethod != null)? setPreviewDisplayMethod.getName() +" found" : " setPreviewDisplay method not found"));
				
				setPreviewCallbackMethod = secCameraClass.getMethod("setPreviewCallback",previewCallbackClass);
				logger.debug("SamsungCameraWrapper:SamsungCameraWrapper " +((setPreviewCallbackMethod != null)? setPreviewCallbackMethod.getName()+" found" : " setPreviewCallBack method not found"));
				
				startPreviewMethod = secCameraClass.getMethod("startPreview");
				logger.debug("SamsungCameraWrapper:SamsungCameraWrapper " +((startPreviewMethod != null)? startPreviewMethod.getName()+" found" : " startPreview method not found"));
				
				stopPreviewMethod = secCameraClass.getMethod("stopPreview");
				logger.debug("SamsungCameraWrapper:SamsungCameraWrapper " +((stopPreviewMethod != null )?stopPreviewMethod.getName()+ " found" : " stopPreview method not found"));
				
				openMethod = secCameraClass.getMethod("open");
				logger.debug("SamsungCameraWrapper:SamsungCameraWrapper " +((openMethod != null)? openMethod.getName()+" found" : " open method not found"));
				
				getParametersMethod = secCameraClass.getMethod("getParameters");
				logger.debug("SamsungCameraWrapper:SamsungCameraWrapper " +((getParametersMethod != null)? getParametersMethod.getName()+" found" : " getParameters method not found"));
				
				// setParameters and addCallbackBuffer are looked up by name among all public methods
				Method[] methods = secCameraClass.getMethods();
				// If either name is overloaded, the last match in getMethods order is kept.
				for (int i = 0; i < methods.length; i++){
					String methodname = methods[i].getName(); 
					if (methodname.equals("setParameters")){
						setParametersMethod =methods[i];
					}
					else if (methodname.equals("addCallbackBuffer"))
					{
						addCallbackBufferMethod = methods[i];
					}
				}
				logger.debug("SamsungCameraWrapper:SamsungCameraWrapper " +((setParametersMethod != null )? setParametersMethod.getName() +  " found" : " setParameters method not found"));

				// Proxy that forwards the SecCamera preview frames to the preview callback
				previewProxy = Proxy.newProxyInstance(secCameraClass.getClassLoader(),
						new Class[]{previewCallbackClass}, previewHandler);
				
				logger.debug("SamsungCameraWrapper:SamsungCameraWrapper " + ((previewProxy != null)? "Preview proxy created ":" preview proxy creation failed"));
			}
			catch (SecurityException e) {
                e.printStackTrace();
			} catch (NoSuchMethodException e) {
                e.printStackTrace();
			} catch (IllegalArgumentException e) {
                e.printStackTrace();
			}
		}
	}

	@Override
	public final void release() {
		// Releases only an opened camera. The reference is cleared after a successful release, so
		// a second call does nothing, while a failed invoke leaves it set.
		if (cameraInstance != null)
		{
			try {
				releaseMethod.invoke(cameraInstance);
				cameraInstance = null;
				logger.debug("SamsungCameraWrapper:release camera was released");
			} catch (IllegalArgumentException e) {
                e.printStackTrace();
			} catch (IllegalAccessException e) {
                e.printStackTrace();
			} catch (InvocationTargetException e) {
                e.printStackTrace();
			}
		}
	}

	@Override
	public final void startPreview() {
		try {
			// The preview and display calls log reflection failures and return. They rely on
			// hasCamera having set cameraInstance.
			startPreviewMethod.invoke(cameraInstance);
			logger.debug("SamsungCameraWrapper:startPreview startPreview invoked");
		} catch (IllegalArgumentException e) {
            e.printStackTrace();
		} catch (IllegalAccessException e) {
            e.printStackTrace();
		} catch (InvocationTargetException e) {
            e.printStackTrace();
		}		
	}

	@Override
	public final void stopPreview() {
		try {
			stopPreviewMethod.invoke(cameraInstance);
			logger.debug("SamsungCameraWrapper:stopPreview ");
		} catch (IllegalArgumentException e) {
            e.printStackTrace();
		} catch (IllegalAccessException e) {
            e.printStackTrace();
		} catch (InvocationTargetException e) {
            e.printStackTrace();
		}		
	}

	@Override
	public final void setPreviewDisplay(SurfaceHolder holder) {
		try {
			setPreviewDisplayMethod.invoke(cameraInstance, holder);
			logger.debug("SamsungCameraWrapper:setPreviewDisplay ");
		} catch (IllegalArgumentException e) {
            e.printStackTrace();
		} catch (IllegalAccessException e) {
            e.printStackTrace();
		} catch (InvocationTargetException e) {
            e.printStackTrace();
		}		
	}

	@Override
	public final void configure(int width, int height, int fps) {
		try {
			// Reads a fresh parameters object and edits it through reflected setters; only the
			// later setParameters call applies the edits to the camera. Any exception before that
			// leaves the camera unchanged and skips the remaining steps.
			parameters = getParametersMethod.invoke(cameraInstance);
			parametersClass = parameters.getClass();
			
			Method setPreviewSize = parametersClass.getMethod("setPreviewSize",int.class,int.class);
			setPreviewSize.invoke(parameters, width, height);
			
			Method setPreviewFrameRate = parametersClass.getMethod("setPreviewFrameRate",int.class );
			 setPreviewFrameRate.invoke(parameters, fps);
			 
			 // For the front camera, two more settings are made: a "camera-id" string parameter on
			 // the parameters object and a shooting mode set directly on the camera instance.
			 if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT)
			 {
				 Method set = parametersClass.getMethod("set",String.class,String.class );
				 String frontCameraID = "2";
				 set.invoke(parameters, "camera-id", frontCameraID);
				 
				 // setShootingMode is looked up on each call. If it is absent,
				 // NoSuchMethodException skips setParameters as well.
				 Method setShootMode = secCameraClass.getMethod("setShootingMode",int.class);
				 int Front_CAMERA_SHOOTINGMODE = 6;	
				 setShootMode.invoke(cameraInstance, Front_CAMERA_SHOOTINGMODE);
			 }
			 
			 setParametersMethod.invoke(cameraInstance, parameters);
			 logger.debug("SamsungCameraWrapper:setParameters ");

			// Rotation runs after the parameters are applied and has its own catch, so a missing
			// setDisplayOrientation is only logged. The degrees come from the current video
			// profile for this camera id.
			VideoProfile currentProfile = VideoProfileFactory.getProfile();
			if (currentProfile.isRotationNeeded()){
				// Add preview rotation
				int rotationDegrees = currentProfile.getRotation(cameraId);
				try{
					Class<?> camera = cameraInstance.getClass();
					Method setDisplayOrientationMethod =  camera.getMethod("setDisplayOrientation",new Class[] {int.class});
					setDisplayOrientationMethod.invoke(cameraInstance,new Object[] {rotationDegrees});
				}			
				catch(Exception e){
					logger.error("SamsungCameraWrapper:setPreviewRotation failed");
                    e.printStackTrace();
				}
			}
			
		} catch (IllegalArgumentException e) {
            e.printStackTrace();
		} catch (IllegalAccessException e) {
            e.printStackTrace();
		} catch (InvocationTargetException e) {
            e.printStackTrace();
		} catch (SecurityException e) {
            e.printStackTrace();
		} catch (NoSuchMethodException e) {
            e.printStackTrace();
		}		
	}

	@Override
	public final boolean hasCamera(int cameraId) {
		this.cameraId = cameraId;
		
		try {
			// open is static, so it is invoked with no receiver. The stored cameraId is not passed
			// to it; only configure uses that id.
			cameraInstance = openMethod.invoke(null);
			logger.debug("SamsungCameraWrapper:loadCameraInstance "+ ((cameraInstance != null)? "Camera opened ":"Camera failed to open"));
		} catch (IllegalArgumentException e) {
			logger.error("SamsungCameraWrapper:loadCameraInstance exception:" + e.toString());
            e.printStackTrace();
		} catch (IllegalAccessException e) {
			logger.error("SamsungCameraWrapper:loadCameraInstance exception:" + e.toString());
            e.printStackTrace();
		} catch (InvocationTargetException e) {
			logger.error("SamsungCameraWrapper:loadCameraInstance exception:" + e.toString());
            e.printStackTrace();
		}
		
		// Success means a non-null instance; if the invoke throws, the field keeps its previous
		// value.
		return (cameraInstance != null);
	}

	@Override
	@Nullable
	public final List<Camera.Size> getPreviewSizes() {
		try
		{
			// Parameters are fetched again on each call, and the reflected
			// getSupportedPreviewSizes Method is looked up once and cached. Any exception is
			// logged and gives null.
			parameters = getParametersMethod.invoke(cameraInstance);
			if (parameters == null)
			{
				logger.error("SamsungCameraWrapper:getSupportedPreviewSizes"+ " mCameraParametersObject is NULL");
				return null;
			}
	
			if (getSupportedSizesMethod == null){
				getSupportedSizesMethod = parameters.getClass().getMethod("getSupportedPreviewSizes");
			}
			List<Camera.Size> allPreviewSizes = (List<Camera.Size>)getSupportedSizesMethod.invoke(parameters);
			return allPreviewSizes;
		}
		catch (Exception e) {
			logger.error("SamsungCameraWrapper:getSupportedPreviewSizes"+ " failed to get supported preview sizes");
            e.printStackTrace();
		}
		return null;
	}
	
	private final class PreviewCallbackHandler implements InvocationHandler{

		@Override
		@Nullable
		public final Object invoke(Object proxy, @Nullable Method method, @Nullable Object[] args) throws Throwable {
			
			// Only onPreviewFrame calls with exactly two arguments are forwarded. The first
			// argument, the frame bytes, goes to previewCallback with a null Camera. Every call,
			// forwarded or not, returns null.
			if ((method != null) &&
					(method.getName().equals("onPreviewFrame")) 
					&& (args != null) &&
					(args.length == 2)){
				byte[] frame = (byte[])args[0];
				
				if (previewCallback != null)
				{
					previewCallback.onPreviewFrame(frame, null);
				}
			}
			return null;
		}
	}
}
