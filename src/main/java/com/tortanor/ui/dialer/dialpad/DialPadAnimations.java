/*
 * Builds one pair of 400 ms vertical scale animations, one growing a view to full height and one
 * shrinking it to nothing, which callers fetch and start on the dial pad view.
 */
package com.tortanor.ui.dialer.dialpad;

import android.content.Context;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public final class DialPadAnimations {

    private ScaleAnimation showAnimation;
    private ScaleAnimation hideAnimation;
    private Context context;

    public DialPadAnimations(Context context) {
        this.context = context;
        // X stays at 1 and Y goes from 0 to 1 about a pivot at the view's bottom-right corner, so
        // the view unfolds upward from its bottom edge. Fill-after is off, so the view keeps its
        // normal size once the animation is done.
        showAnimation = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 1);
        showAnimation.setDuration(400);
        showAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        showAnimation.setZAdjustment(Animation.ZORDER_TOP);
        showAnimation.setFillAfter(false);
        hideAnimation = new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 1);
        hideAnimation.setDuration(400);
        hideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        hideAnimation.setZAdjustment(Animation.ZORDER_TOP);
        hideAnimation.setFillAfter(false);
    }

    public final ScaleAnimation getShowAnimation() {
        return showAnimation;
    }

    public final ScaleAnimation getHideAnimation() {
        return hideAnimation;
    }
}
