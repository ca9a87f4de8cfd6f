/*
 * A single shared layout that shows a live camera preview in place of a placeholder image.
 * startCamera releases any held camera and runs a task that waits 200 ms off the UI thread. Back
 * on the UI thread, the task opens a CameraController and, if hasCamera(0) returns true, swaps the
 * placeholder for a new CameraPreview surface. That surface starts the preview at the narrowest
 * supported size when it is created and restarts it when it changes. releaseCamera and
 * destroyInstance undo this, and the task and the surface callbacks share the camera and
 * cameraOpened fields.
 */
package com.talsatix.chat;

import android.content.Context;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talsatix.R;
import com.talsatix.camera.CameraController;
import com.talsatix.log.LogManager;
import com.talsatix.util.AppConfig;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LivePreviewButton extends RelativeLayout {
    @NonNull
    private static String TAG = "LivePreviewButton";

    @Nullable
    private static LivePreviewButton instance;

    @Nullable
    CameraController camera;
    /**
     * Holds the result of hasCamera(0) from the last start. The preview callbacks act only when
     * this is true and camera is non-null.
     */
    private boolean cameraOpened;
    /**
     * The preview built in the constructor is not added to the layout; each successful start adds
     * a fresh one.
     */
    private CameraPreview previewView;
    private ImageView placeholder;

    /**
     * A single-thread pool, so start tasks run one after another when
     * AppConfig.useThreadPoolExecutor is set; destroyInstance shuts it down.
     */
    private ExecutorService executor;

    @Nullable
    public static LivePreviewButton getInstance(@NonNull Context baseContext, LayoutInflater inflater) {
        if (instance == null) {
            instance = new LivePreviewButton(baseContext, inflater);
        }
        return instance;
    }

    /**
     * Releases the camera and stops the executor before dropping the instance, so the next
     * getInstance builds a new view with a new executor.
     */
    public static void destroyInstance() {
        if(instance != null) {
            instance.releaseCamera();
            instance.executor.shutdown();
        }
        instance = null;
    }

    private LivePreviewButton(@NonNull Context baseContext, LayoutInflater inflater) {
        super(baseContext);
        if (inflater == null){
            inflater = (LayoutInflater) baseContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        // Inflating with this view as parent supplies the camera_preview frame and the placeholder
        // image used below and in releaseCamera.
        inflater.inflate(R.layout.live_view_btn, this, true);
        previewView = new CameraPreview(this.getContext());
        placeholder = (ImageView) this.findViewById(R.id.camera_preview_place_holder);
        executor = Executors.newFixedThreadPool(1);
        LogManager.logger.debug(TAG + ":constructor Create Camera Button");
    }

    public final void releaseCamera() {
        // Has no effect when no camera is held, so it can be called twice or before any start.
        if (camera != null) {
            camera.release();
            camera = null;
            LogManager.logger.debug(TAG + ":releaseCamera -Release Camera");
            LogManager.logger.debug(TAG + ":switchViewsToImage -Hide Camera");
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.camera_preview);
            // Clears the preview surface out of the frame and hides the frame, then shows the
            // placeholder in its place.
            frameLayout.removeAllViews();
            frameLayout.setVisibility(View.INVISIBLE);
            LogManager.logger.debug(TAG + ":switchViewsToImage -Camera Status: " + frameLayout.getVisibility());
            placeholder.setVisibility(View.VISIBLE);
            LogManager.logger.debug(TAG + ":switchViewsToImage -PlaceHolder Status: " + placeholder.getVisibility());
        }
    }

    public final void startCamera() {
        // Releasing first means every restart begins from the placeholder state with no camera
        // held.
        releaseCamera();
        CameraStartTask task = new CameraStartTask();
        // With the flag set, the task runs on this view's single-thread executor; otherwise
        // execute() uses AsyncTask's default executor.
        if (AppConfig.useThreadPoolExecutor) {
            task.executeOnExecutor(executor);
            return;
        }
        task.execute();
    }

    private final class CameraStartTask extends AsyncTask<Void, Void, Void> {
        
        @Override
        @Nullable
        protected final Void doInBackground(final Void ...none) {
            // The background step only waits. All camera work happens in onPostExecute on the UI
            // thread, about 200 ms after the start request.
            SystemClock.sleep(200);
            return null;
        }
        
        @Override
        protected final void onPostExecute(final Void result) {
            // Drops a camera still held from an earlier start, first unhooking and removing its
            // preview so those callbacks stop using it.
            if (camera != null && cameraOpened) {
                previewView.holder.removeCallback(previewView);
                ((FrameLayout) findViewById(R.id.camera_preview)).removeView(previewView);
                camera.release();
                camera = null;
            }

            try {
                // Any exception is only logged; the check below then decides whether the preview
                // is shown or the placeholder stays.
                camera = new CameraController();
                cameraOpened = camera.hasCamera(0);
                LogManager.logger.debug(TAG + ":getCameraInstance Lock Camera");
            }
            catch (Exception e) {
                LogManager.logger.error(TAG + ":getCameraInstance" + e.getLocalizedMessage());
            }

            LogManager.logger.debug(TAG + ":switchViewsToCamera - Show Camera");
            // On success this shows the frame, adds a fresh preview surface whose surfaceCreated
            // starts the camera preview, and hides the placeholder.
            if (camera != null && cameraOpened) {
                FrameLayout frameLayout = (FrameLayout) findViewById(R.id.camera_preview);
                frameLayout.setVisibility(View.VISIBLE);
                         LogManager.logger.debug(TAG + ":switchViewsToCamera -Camera Status: " + frameLayout.getVisibility());
                previewView = new CameraPreview(getContext());
                frameLayout.addView(previewView);
                placeholder.setVisibility(View.INVISIBLE);
                         LogManager.logger.debug(TAG + ":switchViewsToCamera -PlaceHolder Status: " + placeholder.getVisibility());
            } else {
                LogManager.logger.debug(TAG + ":switchViewsToCamera -Show Camera was not initiated");
            }

            super.onPostExecute(result);
        }
    }

    /**
     * A SurfaceView that drives the shared camera from its holder callbacks; the push-buffers type
     * matters only on older Android versions.
     */
    private final class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder holder;
        private List<Camera.Size> supportedSizes;

        public CameraPreview(Context context) {
            super(context);

            holder = getHolder();
            holder.addCallback((SurfaceHolder.Callback) this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        public final void surfaceCreated(SurfaceHolder holder) {
            if (camera != null && cameraOpened) {

                try {
                    setMinimumPreviewSize();
                    // The size is set before the display is bound and the preview started, so the
                    // preview begins at the narrowest size.
                    camera.setPreviewDisplay(this.holder);
                    camera.startPreview();
                } catch (IOException e) {
                    LogManager.logger.debug("SurfaceCreated" + " - Error setting camera preview: " + e.getMessage());
                }

            }
        }

        @Override
        public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (camera != null && cameraOpened) {

	        	/*
	         	 * Restart the preview at the smallest supported preview resolution.
	         	 */
                if (this.holder.getSurface() != null) {
                    // Errors from stopPreview are ignored, so a preview that was not running does
                    // not block the restart.
                    try {
                        camera.stopPreview();
                    } catch (Exception e) {
                    }

                    setMinimumPreviewSize();

                    try {
                        camera.setPreviewDisplay(this.holder);
                        camera.startPreview();
                    } catch (Exception e) {
                        LogManager.logger.debug("SurfaceCreated" + "- Error starting camera preview: " + e.getMessage());
                    }

                }
            }
        }

        /**
         * Does nothing; releaseCamera and onPostExecute release the camera themselves.
         */
        @Override
        public final void surfaceDestroyed(SurfaceHolder holder) {
        }

        /**
         * Picks the supported size with the smallest width. For example, from 1920x1080, 640x480
         * and 320x240 it picks 320x240, and on a tie the earlier entry is kept.
         */
        private void setMinimumPreviewSize(){
            Camera.Size minimumResolution = null;

            // Cached on first use, so later surface changes reuse the list; if the camera returns
            // null, nothing is configured and the query is retried next time.
            if (supportedSizes == null) {
                supportedSizes = camera.getPreviewSizes();
            }

            if(supportedSizes == null) {
                LogManager.logger.debug("SurfaceCreated:setMinimumCameraSize - No minimum resolution");
            } else {

                minimumResolution = supportedSizes.get(0);
                for(Camera.Size size : supportedSizes) {
                    int width = minimumResolution.width;
                    if (width > size.width) {
                        minimumResolution = size;
                    }
                }

                if (minimumResolution != null) {
                    camera.configure(minimumResolution.width, minimumResolution.height, 15);
                } else {
                    LogManager.logger.debug("SurfaceCreated:setMinimumCameraSize - No minimum resolution");
                }
            }
        }
    }
}
