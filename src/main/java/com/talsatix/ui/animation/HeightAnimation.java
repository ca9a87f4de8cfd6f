/*
 * Animates a view's layout height, growing it from 0 to targetHeight when expanding and shrinking
 * it from targetHeight to 0 otherwise. Each frame writes the new height into the view's layout
 * params and requests a layout pass.
 */
package com.talsatix.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class HeightAnimation extends Animation {
    View view;
    int targetHeight;
    boolean expanding;

    public HeightAnimation(View v, int targetHeight, boolean expanding) {
        this.view = v;
        this.targetHeight = targetHeight;
        this.expanding = expanding;
    }

    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation t) {
        int newHeight;
        if (expanding) {
            // With targetHeight 200 at interpolated time 0.25, expanding gives 50 and collapsing
            // gives 150; the cast truncates any fraction.
            newHeight = (int) (targetHeight * interpolatedTime);
        } else {
            newHeight = (int) (targetHeight * (1 - interpolatedTime));
        }
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    @Override
    public final void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public final boolean willChangeBounds() {
        return true;
    }
}
