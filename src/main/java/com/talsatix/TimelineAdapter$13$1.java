package com.talsatix;

import android.graphics.Bitmap;

final class TimelineAdapter$13$1 implements Runnable {
    final TimelineAdapter$13 this$1;
    final Bitmap bitmap;

    TimelineAdapter$13$1(TimelineAdapter$13 this0, Bitmap bitmap) {
        this.this$1 = this0;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        // Redraws only when a thumbnail was loaded. A null bitmap changes nothing.
        if (this.bitmap != null) {
            this$1.this$0.notifyDataSetChanged();
        }
    }
}
