/*
 * Provides a static helper that runs a height animation on a view for a given duration. It also
 * has an instance holding a context and an animation type, whose int constants are grouped in
 * AnimationType.
 */
package com.talsatix.helpers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

public final class ViewAnimator {

    private Context context;

    public static int defaultDuration = 200;

    /**
     * HeightAnimation receives the target height and the down flag. The root view is then
     * invalidated so the layout around the view is redrawn.
     */
    public static void animate(@NonNull View view, int toHeight, int duration, boolean down) {

        com.talsatix.ui.animation.HeightAnimation viewAnimation = new com.talsatix.ui.animation.HeightAnimation(view, toHeight,
                down);
        viewAnimation.setDuration(duration);
        view.startAnimation(viewAnimation);
        view.getRootView().invalidate();
    }

    @NonNull
    private int animationType = AnimationType.TYPE_IN;

    public ViewAnimator(Context context) {
        this.context = context;
    }

    /**
     * Holds int constants in place of an enum. Instances cannot be created outside the package or
     * subclasses.
     */
    public static final class AnimationType {


        protected AnimationType() {
        }

        public static final int TYPE_IN = 1;
        public static final int TYPE_OUT = 2;
        private static final int[] values = new int[]{TYPE_IN, TYPE_OUT};

    }
}
