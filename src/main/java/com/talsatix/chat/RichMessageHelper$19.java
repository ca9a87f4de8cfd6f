package com.talsatix.chat;

import android.view.View;
import android.view.animation.Animation;

import com.talsatix.R;
import com.talsatix.config.FeatureConfig;

final class RichMessageHelper$19 implements Animation.AnimationListener {
    final RichMessageHelper this$0;

    RichMessageHelper$19(RichMessageHelper this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // With the voice layout in place, only the text view expands. Otherwise the text view is
        // shown and the record button expands.
        if (this.this$0.voiceRecordingView.getId() == R.id.voiceRecordingLayout) {
            this.this$0.textMessageView.startAnimation(this.this$0.expandAnimation);
        } else {
            this.this$0.textMessageView.setVisibility(0);
            this.this$0.recordingImageLayout.startAnimation(this.this$0.expandAnimation);
            // The add-call button appears only when this feature flag is set; it reuses the same
            // expandAnimation instance.
            if (FeatureConfig.getBoolean2("feature_enable_timeline_on_voice_recording_call")) {
                View addCallView = this.this$0.rootView.findViewById(R.id.add_call_btn);
                addCallView.setVisibility(0);
                addCallView.startAnimation(this.this$0.expandAnimation);
            }
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
