/*
 * Animation listener that makes its view invisible when an animation ends, so the view keeps its
 * layout space. The start and repeat callbacks do nothing, and subclasses can replace the end
 * step.
 */
package com.tortanor.ui.dialer.animation;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

public class VisibilityAnimationListener implements Animation.AnimationListener {

    protected Context context;

    protected View view;

    public VisibilityAnimationListener(View view, Context context) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
