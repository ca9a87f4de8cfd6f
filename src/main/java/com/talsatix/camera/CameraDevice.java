/*
 * Contract for a camera wrapper: select and configure a camera by id and size, attach a preview
 * surface, start and stop the preview, list preview sizes, and release the device.
 */
package com.talsatix.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

public interface CameraDevice
{

    public void setPreviewDisplay(SurfaceHolder holder) throws IOException;

    public void release();

    public void configure(
            int cameraId,
            int width,
            int height);

    public boolean hasCamera(int cameraId);

    public void startPreview();

    public void stopPreview();
    
    public List<Camera.Size> getPreviewSizes();


}
