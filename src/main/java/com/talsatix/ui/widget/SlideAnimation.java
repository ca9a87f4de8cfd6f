/*
 * Slides a LinearLayout child in or out by moving its bottom margin from a start value to an end
 * value over the given duration. The constructor captures the margins and whether the view was
 * visible. applyTransformation then interpolates the margin on each frame, and on the final frame
 * it hides the view if the view started visible.
 */
package com.talsatix.ui.widget;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.talsatix.ui.frag.BuddyListFragment;

public final class SlideAnimation extends Animation {
    private View               target;
    private LinearLayout.LayoutParams layoutParams;

    private int                startMargin;
    private int                endMargin;
    private boolean wasVisible=false;
    private boolean   transitionDone = false;

    public SlideAnimation(@NonNull View target, int durationTime) {
	setDuration(durationTime);
	this.target = target;
	// The cast requires the target's parent to be a LinearLayout; any other layout params throw
	// ClassCastException.
	layoutParams = (LinearLayout.LayoutParams) target.getLayoutParams();

	wasVisible=(target.getVisibility() == View.VISIBLE);
	if (wasVisible) {
	    startMargin = layoutParams.bottomMargin;
	} else {
	    // A hidden view starts one list-item height below its slot, as a negative margin, and
	    // slides up to 0.
	    startMargin = -BuddyListFragment.getListItemHeight(target.getContext());
	}
	// Only a start margin of exactly 0 gives a collapse end of minus the height, and any other
	// start slides to 0. For example, a visible view with margin 0 and height 60 goes from 0 to
	// -60, and a hidden one starting at -60 goes to 0.
	endMargin=(startMargin==0) ? (startMargin-target.getHeight()) : 0 ;
	// The view is made visible up front so the slide-in is drawn from its first frame.
	target.setVisibility(View.VISIBLE);
    }

    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation t) {
	super.applyTransformation(interpolatedTime, t);
	if (interpolatedTime < 1.0f) {
	    layoutParams.bottomMargin = startMargin + (int) ((endMargin - startMargin) * interpolatedTime);
	    target.requestLayout();
	} else if (!transitionDone) {
	    layoutParams.bottomMargin = endMargin;
	    target.requestLayout();
	    if (wasVisible) {
		target.setVisibility(View.GONE);
	    }
	    transitionDone = true;
	}
    }
}
