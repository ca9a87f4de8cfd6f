/*
 * A requested picture comes back through TakeSnapshotCallback, either as onSuccess with the
 * Snapshot or as onError with a MobileError.
 */
package com.ixroto.mobile.api.services.call;

import android.graphics.Bitmap;

import com.ixroto.mobile.api.utilities.MobileError;

/**
 * One picture taken from the local video.
 */
public interface Snapshot {
    Bitmap getSnapshot();

    int getWidth();

    int getHeight();

    int getRotation();

    long getTimeStamp();

    interface TakeSnapshotCallback {
        void onSuccess(Snapshot snapshot);

        void onError(MobileError error);
    }
}
