package com.talsatix;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

final class TimelineAdapter$19$1 implements Runnable {
    final TimelineAdapter$19 this$1;

    TimelineAdapter$19$1(TimelineAdapter$19 this0) {
        this.this$1 = this0;
    }

    private void applyDrawables(@NonNull ImageView img1, @NonNull ImageView img2, @NonNull ImageView img3) {
        img1.setImageDrawable(this$1.firstDrawable);
        img2.setImageDrawable(this$1.secondDrawable);
        img3.setImageDrawable(this$1.thirdDrawable);
    }

    @Override
    public final void run() {
        if (this$1.this$0.footerView.findViewById(R.id.typing_indicator) != null) {
            this$1.indicatorView.setVisibility(View.VISIBLE);
            // typingStep cycles 0, 1, 2. Each step shifts which dot gets the first drawable; for
            // example, step 1 gives it to secondDot.
            this$1.this$0.typingStep = (this$1.this$0.typingStep + 1) % 3;
            switch (this$1.this$0.typingStep) {
                case 0:
                    applyDrawables(this$1.firstDot, this$1.secondDot, this$1.thirdDot);
                    return;
                case 1:
                    applyDrawables(this$1.secondDot, this$1.thirdDot, this$1.firstDot);
                    return;
                case 2:
                    applyDrawables(this$1.thirdDot, this$1.firstDot, this$1.secondDot);
                    return;
                default:
                    return;
            }
        }
        // Reached only when footerView has no typing_indicator. After the first reset, ticks show
        // baseText followed by zero, one, two and three dots, because frame 4 resets currentText.
        this$1.this$0.typingFrame = this$1.this$0.typingFrame + 1;
        if (this$1.this$0.typingFrame == 4) {
            this$1.this$0.typingFrame = 0;
            this$1.currentText = this$1.baseText;
        }
        this$1.typingTextView.setText(this$1.currentText);
        TimelineAdapter$19 task = this$1;
        task.currentText += ".";
    }
}
