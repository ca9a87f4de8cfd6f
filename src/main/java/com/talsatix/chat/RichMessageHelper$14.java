package com.talsatix.chat;

import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.talsatix.R;
import com.talsatix.audio.AudioRecorder;
import com.talsatix.log.LogManager2;
import com.talsatix.helpers.UiHelper;

/**
 * Touch handler for the hold-to-record button. It returns true for every event, so the view keeps
 * receiving move and release events after the press.
 */
final class RichMessageHelper$14 implements View.OnTouchListener {
    RotateAnimation spinAnimation;
    private boolean inCancelArea;
    private Drawable cancelBackground;
    final RichMessageHelper this$0;
    boolean cancelled;
    @Nullable
    private CountDownTimer holdTimer;
    @NonNull
    private String dragToUseText;
    @NonNull
    private String releaseToDiscardText;
    @NonNull
    private String dragToDiscardText;
    private long cancelAreaOffset;

    RichMessageHelper$14(RichMessageHelper this$0) {
        this.this$0 = this$0;
        this.cancelled = false;
        this.holdTimer = null;
        this.dragToUseText = this$0.context.getResources().getString(R.string.drag_to_use);
        this.releaseToDiscardText = this$0.context.getResources().getString(R.string.release_to_discard);
        this.dragToDiscardText = this$0.context.getResources().getString(R.string.drag_to_discard);
        // Loaded once: the labels, and the extra pixel margin below the popup that still counts as
        // the cancel area.
        this.cancelAreaOffset = this$0.context.getResources().getDimensionPixelSize(R.dimen.timeline_line_recording_cancelation_area_offset);
    }

    @Override
    public final boolean onTouch(View view, @NonNull MotionEvent motionEvent) {
        this.cancelBackground = this.this$0.context.getResources().getDrawable(R.drawable.recording_popup_text_red_background);
        switch (motionEvent.getAction()) {
            // Actions 0, 1 and 2 are MotionEvent ACTION_DOWN, ACTION_UP and ACTION_MOVE.
            case 0:
                this.this$0.recordingImageLayout.findViewById(R.id.recordingIcon).setVisibility(View.GONE);
                this.this$0.recordingImageLayout.findViewById(R.id.recordingReleaseToSend).setVisibility(View.VISIBLE);
                this.this$0.recordingImageLayout.setSelected(true);
                this.this$0.recordingPopup.setVisibility(View.VISIBLE);
                ((TextView) this.this$0.recordingImageLayout.findViewById(R.id.recordingReleaseToSend)).setText(this.dragToUseText);
                this.this$0.recordingPopupText.setText(this.dragToDiscardText);
                // A fresh animation for each press. It turns once every 2000 ms around its own
                // centre (relative 0.5, 0.5) and restarts without end until the release cancels
                // it.
                this.spinAnimation = new RotateAnimation(0.0F, 360.0F, 1, 0.5F, 1, 0.5F);
                this.spinAnimation.setRepeatMode(1);
                this.spinAnimation.setDuration(2000L);
                this.spinAnimation.setRepeatCount(-1);
                this.spinAnimation.setFillEnabled(false);
                this.spinAnimation.setInterpolator(new LinearInterpolator());
                this.this$0.recordingHandled = false;
                // The timer is created once and reused for later presses.
                if (this.holdTimer == null) {
                    this.holdTimer = new RichMessageHelper$14$1(this);
                }
                // Cleared before start, so a release from the previous press cannot block this
                // one.
                this.cancelled = false;
                this.holdTimer.start();
                break;
            case 1:
                // Visibility values 0, 8 and 4 are VISIBLE, GONE and INVISIBLE; this undoes the
                // press layout.
                this.this$0.recordingImageLayout.findViewById(R.id.recordingIcon).setVisibility(0);
                this.this$0.recordingImageLayout.findViewById(R.id.recordingReleaseToSend).setVisibility(8);
                this.this$0.recordingImageLayout.setSelected(false);
                this.this$0.recordingPopup.setVisibility(8);
                this.this$0.recordingSpinner.clearAnimation();
                this.this$0.recordingSpinner.setVisibility(4);
                this.spinAnimation.cancel();
                // Only an active recording is handled here: a release inside the cancel area
                // discards it, anywhere else stops it.
                if (this.this$0.recordingStatus == AudioRecorder.RecorderStatus.STATUS_RECORDING) {
                    if (this.inCancelArea) {
                        LogManager2.info(RichMessageHelper.class.getSimpleName() + ": Start canceled");
                        RichMessageHelper.access$8900(this.this$0);
                        this.this$0.recordingPopupIcon.setImageDrawable(this.this$0.recordPopupDrawable);
                        this.this$0.recordingPopupText.setText(this.dragToUseText);
                        this.this$0.recordingPopupText.setBackgroundColor(0);
                        this.inCancelArea = false;
                    } else {
                        LogManager2.info("RichMessageHelper MotionEvent.ACTION_UP done recording ");
                        this.this$0.stopRecording();
                    }
                    // Runs after both the discard branch and the stop branch.
                    RichMessageHelper.access$9300(this.this$0);
                } else {
                    // Released before the hold timer fired: do not start recording.
                    if (this.holdTimer != null) {
                        // The flag is set before cancel, so onFinish starts nothing if it still
                        // runs.
                        this.cancelled = true;
                        this.holdTimer.cancel();
                    }
                }
                break;
            case 2:
                motionEvent.getRawX();
                // Dragging above the popup enters the cancel area.
                if (motionEvent.getRawY() < (int) (this.this$0.recordingPopup.getBottom() + this.cancelAreaOffset)) {
                    LogManager2.info(RichMessageHelper.class.getCanonicalName() + ": - Entered Cancel Recording Area");
                    // The warning look is applied only while recording and only once per entry;
                    // otherwise inCancelArea stays false.
                    if (!this.inCancelArea && this.this$0.recordingStatus == AudioRecorder.RecorderStatus.STATUS_RECORDING) {
                        this.this$0.recordingPopupIcon.setImageDrawable(this.this$0.cancelPopupDrawable);
                        this.this$0.recordingPopupText.setText(this.releaseToDiscardText);
                        this.this$0.recordingHintText.setText(this.releaseToDiscardText);
                        UiHelper.setViewBackground(this.this$0.recordingPopupText, this.cancelBackground);
                        this.inCancelArea = true;
                    }
                } else {
                    // Leaving restores the normal popup; the check skips repeat work on every move
                    // outside the area.
                    if (this.inCancelArea) {
                        this.this$0.recordingPopupIcon.setImageDrawable(this.this$0.recordPopupDrawable);
                        this.this$0.recordingPopupText.setText(this.dragToDiscardText);
                        ((TextView) this.this$0.recordingImageLayout.findViewById(R.id.recordingReleaseToSend)).setText(this.dragToUseText);
                        this.this$0.recordingPopupText.setBackgroundColor(0);
                        this.inCancelArea = false;
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }
}
