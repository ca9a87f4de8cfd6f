package com.talsatix;

import android.graphics.Bitmap;

/**
 * Anonymous class created from Runnable
 */
final class TimelineAdapter$13 implements Runnable {
    final TimelineAdapter this$0;

    TimelineAdapter$13(TimelineAdapter timelineAdapter) {
        this$0 = timelineAdapter;
    }

    @Override
    public final void run() {
        if (this$0.context == null) {
            return;
        }

        KandyApplication.getInstance();
        Bitmap selfThumbnailBitmap = KandyApplication.getSharedConfig().loadThumbnail(this$0.context);
        if (this$0.mainHandler != null) {
            this$0.mainHandler.post(new TimelineAdapter$13$1(this, selfThumbnailBitmap));
        }
    }
}
