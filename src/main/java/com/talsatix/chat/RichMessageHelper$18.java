package com.talsatix.chat;

import android.view.animation.Animation;

import com.talsatix.R;

final class RichMessageHelper$18 implements Animation.AnimationListener {
    final RichMessageHelper this$0;

    RichMessageHelper$18(RichMessageHelper this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        // Shows the text view at start only if it is the textMessageLayout view.
        if (this.this$0.textMessageView.getId() == R.id.textMessageLayout) {
            this.this$0.textMessageView.setVisibility(0);
        }
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // INVISIBLE keeps its space, and clearing the animation drops the finished transform.
        this.this$0.voiceRecordingView.setVisibility(4);
        this.this$0.voiceRecordingView.clearAnimation();
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
