package com.talsatix.camera;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * A Class which wraps a media MediaProjectionManager
 */
public final class ScreenCapturer {

    /**
     * The listener will be called in an activity life cycle.
     */
    public interface ScreenCaptureListener {

        /**
         * Called when the user allows accessing the screen
         *
         * @param captureIntent the recording data
         */
        void onCaptureGranted(Intent captureIntent);

    }

    private Activity activity;

    /**
     * The MediaProjectionManager
     */
    protected MediaProjectionManager projectionManager;


    private ScreenCaptureListener listener;

    private String logTag = "ScreenCapturerSource";

    public ScreenCapturer(Activity activity) {
        this.activity = activity;
        // MediaProjection exists only from API 21. On older versions projectionManager stays null,
        // so requestCapture cannot be used there.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {

            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // "media_projection" is the value of Context.MEDIA_PROJECTION_SERVICE.
            projectionManager = (MediaProjectionManager) activity.getSystemService("media_projection");
        }
    }

    /**
    * A must method to be called from the activity's onActivityResult
    * to identify user interactions.
    * @param requestCode the request code of the finished activity
    * @param resultCode the result code of the finished activity
    * @param data the result data
    */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must match the request code passed in requestCapture. Results for any other request are
        // ignored.
        if (requestCode == 1232) {
            // Any other result, including cancel, only logs. The listener set by requestCapture
            // must exist by this point.
            if (resultCode == Activity.RESULT_OK) {
                Log.i(logTag, "Starting screen capture");
                listener.onCaptureGranted(data);
            } else {
                Log.i(logTag, "User cancelled");
            }
        }
    }


    /**
     * Send a request to the user to approve the system to capture the screen.
     *
     * @param listener the listener that will get the callback in an activity life cycle.
     */
    public final void requestCapture(ScreenCaptureListener listener) {
        // The listener is kept until the result arrives in onActivityResult, so requestCapture
        // must be called first.
        this.listener = listener;
        Log.i(logTag, "Requesting confirmation");
        // This initiates a prompt dialog for the user to confirm screen projection.
        activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), 1232);
    }
}
