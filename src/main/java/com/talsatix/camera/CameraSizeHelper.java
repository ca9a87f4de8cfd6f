package com.talsatix.camera;

import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.log.LogManager;

/**
 * Helper class to allow launching Asynctask on customISize creation
 *
 */
public final class CameraSizeHelper {
    /**
     * Interface that has all possible callbacks during the create size process
     */
    public interface SizeListener {

        /**
         * Called when size is ready
         * @param size the created custom size
         */
        void onSizeReady(@NonNull Camera.Size size);

        /**
         * Called in case of error during size creation
         * @param error the localized message of the exception
         */
        void onError(String error);
    }

    /**
     * Opens the default camera on a background thread only to build a Camera.Size, then releases
     * it. With a null listener, both result and error are dropped.
     */
    public static void createCustomSize(final int width, final int height,
                                        @Nullable final SizeListener listener) {
        LogManager.logger.b(
                "CameraControllerHelper:createCustomSize: width: " + width + " height: " +
                        height + " listener: " + listener);
        new AsyncTask<Void, Void, Size>() {
            @Override
            protected @Nullable Size doInBackground(Void... voids) {
                Camera cam = null;
                Size size = null;
                try {
                    cam = Camera.open();
                    // Size is an inner class of Camera, so building one needs an open instance.
                    size = cam.new Size(width, height);
                } catch (RuntimeException e) {
                    LogManager.logger.e("CameraControllerHelper:doInBackground: " +
                            "voids: " + voids + e.getLocalizedMessage());
                    // onError runs on the background thread, while onSizeReady runs on the UI
                    // thread. After an error, size stays null and onSizeReady is skipped.
                    if (listener != null) listener.onError(e.getLocalizedMessage());
                } finally {
                    // Released in finally so the camera is freed even when building the Size
                    // fails.
                    if (cam != null) cam.release();
                }
                return size;
            }

            @Override
            protected void onPostExecute(@Nullable final Size size) {
                if (listener != null && size != null) listener.onSizeReady(size);
            }
        }.execute();
    }
}
