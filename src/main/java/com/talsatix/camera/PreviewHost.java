package com.talsatix.camera;

/**
 * The getter returns CameraPreview.Callback, while the setter takes a CameraPreview.DialCallback.
 */
public interface PreviewHost 
{
    public CameraPreview.Callback getCallback();
    public void setCallback(CameraPreview.DialCallback callback);
}
