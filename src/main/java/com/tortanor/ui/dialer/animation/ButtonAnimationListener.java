/*
 * Reports the end of the dial-pad button's scale animation to the controller's
 * ActionButtonListener and then flips the controller's state, so the icon changes only after the
 * animation has played. It replaces the base class's end handling, so the button is not made
 * invisible.
 */
package com.tortanor.ui.dialer.animation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.animation.Animation;

import com.tortanor.ui.dialer.dialpad.DialPadButtonController;

public final class ButtonAnimationListener extends VisibilityAnimationListener {

    public final static class AnimationType {

        public final static int EXPAND = 1;
        public final static int HIDE = 2;

        private final static int[] VALUES = {EXPAND, HIDE};

        protected AnimationType() {

        }
    }

    private DialPadButtonController controller;
    private int animationType;

    public ButtonAnimationListener(@NonNull DialPadButtonController controller, Context context, int animationType) {
        super(controller.getButton(), context);
        this.controller = controller;
        this.animationType = animationType;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // The listener is told before switchState runs. EXPAND maps to EXPEND_DIAL_PAD and any
        // other value maps to HIDE_DIAL_PAD.
        controller.getListener().onActionButtonAnimationFinished(animationType == AnimationType.EXPAND ? DialPadButtonController.DialPadState.EXPEND_DIAL_PAD : DialPadButtonController.DialPadState.HIDE_DIAL_PAD);
        controller.switchState();
    }
}
