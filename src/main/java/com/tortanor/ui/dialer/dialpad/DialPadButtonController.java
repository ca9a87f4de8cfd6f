/*
 * Drives the dial-pad toggle button. animate plays a 200 ms scale animation chosen by the current
 * state; a ButtonAnimationListener then reports the finish to the hosting context and calls
 * switchState, which swaps the icon and flips the state. The state therefore changes only when an
 * animation ends, while a direct switchState call swaps the icon with no animation.
 */
package com.tortanor.ui.dialer.dialpad;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;

import com.talsatix.R;
import com.tortanor.ui.dialer.animation.ButtonAnimationListener;

public final class DialPadButtonController {

    public enum DialPadState {
        EXPEND_DIAL_PAD,
        HIDE_DIAL_PAD,
    }

    public interface ActionButtonListener {

        void onActionButtonAnimationFinished(DialPadState state);
    }

    private ImageButton button;
    private DialPadState state;
    private ActionButtonListener listener;
    private ScaleAnimation showAnimation;
    private ScaleAnimation hideAnimation;

    public final ActionButtonListener getListener() {
        return listener;
    }

    public DialPadButtonController(View v, Context context) {
        // The context passed in must implement ActionButtonListener and the view must be an
        // ImageButton, or these casts throw ClassCastException.
        listener = (ActionButtonListener) context;
        button = (ImageButton) v;
        // Starts as EXPEND_DIAL_PAD, so the first animate call plays the shrinking animation.
        state = DialPadState.EXPEND_DIAL_PAD;
        // Both animations scale the whole button about its centre, from 0 to 1 or from 1 to 0,
        // with an overshoot at the end. Fill-after is off, so the button is drawn at full size
        // once either one finishes.
        showAnimation = new ScaleAnimation(0, 1, 0, 1,Animation.RELATIVE_TO_SELF, (float) 0.5, Animation.RELATIVE_TO_SELF, (float) 0.5);
        showAnimation.setDuration(200);
        showAnimation.setZAdjustment(Animation.ZORDER_TOP);
        showAnimation.setInterpolator(new OvershootInterpolator());
        showAnimation.setFillAfter(false);
        hideAnimation = new ScaleAnimation(1, 0, 1, 0,Animation.RELATIVE_TO_SELF, (float) 0.5, Animation.RELATIVE_TO_SELF, (float) 0.5);
        hideAnimation.setDuration(200);
        hideAnimation.setZAdjustment(Animation.ZORDER_TOP);
        hideAnimation.setInterpolator(new OvershootInterpolator());
        hideAnimation.setFillAfter(false);
    }

    public final void setOnClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    public final void switchState() {

        switch (state) {
            case EXPEND_DIAL_PAD:
                button.setImageResource(R.drawable.ic_action_expand);
                state = DialPadState.HIDE_DIAL_PAD;
                break;
            case HIDE_DIAL_PAD:
                button.setImageResource(R.drawable.dial_pad_btn);
                state = DialPadState.EXPEND_DIAL_PAD;
                break;
        }
    }

    /**
     * A new listener is attached on every call and replaces the earlier one. In EXPEND_DIAL_PAD
     * the button shrinks and the finish is reported as EXPEND_DIAL_PAD; in HIDE_DIAL_PAD it grows
     * and the finish is reported as HIDE_DIAL_PAD.
     */
    public final void animate(Context context) {

        switch (state) {
            case EXPEND_DIAL_PAD:

                int hideAnimationType = ButtonAnimationListener.AnimationType.EXPAND;
                hideAnimation.setAnimationListener(new ButtonAnimationListener(this, context, hideAnimationType));
                button.startAnimation(hideAnimation);
                break;

            case HIDE_DIAL_PAD:

                int showAnimationType = ButtonAnimationListener.AnimationType.HIDE;
                showAnimation.setAnimationListener(new ButtonAnimationListener(this, context, showAnimationType));
                button.startAnimation(showAnimation);

                break;

            default:
                break;
        }
    }

    public final View getButton() {
        return button;
    }

}
