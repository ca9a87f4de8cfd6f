package com.talsatix.chat;

import android.os.CountDownTimer;

import com.talsatix.log.LogManager2;

// Starts recording once the record button has been held long enough.
final class RichMessageHelper$14$1 extends CountDownTimer {
    final RichMessageHelper$14 this$1;

    RichMessageHelper$14$1(RichMessageHelper$14 this$1) {
        // Fires onFinish once, 1000 ms after start; the 100 ms ticks do nothing.
        super(1000L, 100L);
        this.this$1 = this$1;
    }

    @Override
    public final void onFinish() {
        // A release before the second elapses sets cancelled, so a late finish starts nothing.
        if (!this.this$1.cancelled) {
            LogManager2.info(RichMessageHelper.class.getSimpleName() + ": Start recording");
            RichMessageHelper.access$8800(this.this$1.this$0);
            this.this$1.this$0.recordingSpinner.setVisibility(0);
            this.this$1.this$0.recordingSpinner.startAnimation(this.this$1.spinAnimation);
        }
    }

    @Override
    public final void onTick(long millisUntilFinished) {
    }
}
