package com.talsatix;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.TimerTask;

/**
 * Anonymous class created from TimerTask
 */
final class TimelineAdapter$19 extends TimerTask {
    final TimelineAdapter this$0;
    final View indicatorView;
    final ImageView firstDot;
    final ImageView secondDot;
    final ImageView thirdDot;
    final TextView typingTextView;
    final Drawable firstDrawable;
    final Drawable secondDrawable;
    final Drawable thirdDrawable;
    /**
     * Read once when the task is built. currentText grows by one dot per tick and resets to this
     * value.
     */
    @NonNull
    String baseText = KandyApplication.getInstance().getAppContext().getResources().getString(R.string.chat_user_is_typing_text);
    @NonNull
    String currentText = this.baseText;

    TimelineAdapter$19(TimelineAdapter timelineAdapter, View view, ImageView imageView, ImageView imageView2, ImageView imageView3, TextView textView, Drawable drawable, Drawable drawable2, Drawable drawable3) {
        this.this$0 = timelineAdapter;
        this.indicatorView = view;
        this.firstDot = imageView;
        this.secondDot = imageView2;
        this.thirdDot = imageView3;
        this.typingTextView = textView;
        this.firstDrawable = drawable;
        this.secondDrawable = drawable2;
        this.thirdDrawable = drawable3;
    }

    @Override
    public final void run() {
        // Views must only be touched on the UI thread, so each timer tick is posted to the
        // activity's UI thread.
        this$0.activity.runOnUiThread(new TimelineAdapter$19$1(this));
    }
}
