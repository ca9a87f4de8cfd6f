package com.talsatix.ui;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Custom behavior for a Floating Action Button that moves the button
 * depending on the Snackbar position or if the App Bar collapses/expands.
 */
public class ScrollingFABBehavior extends CoordinatorLayout.Behavior {
	/**
	 * Stays 0 when the theme does not resolve actionBarSize.
	 */
	private int actionBarHeight = 0;

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
		FloatingActionButton fab = (FloatingActionButton) child;
		if (dependency instanceof AppBarLayout) {

			// Scroll up and down according to the App Bar's Y position.
			int fabBottomMargin = ((CoordinatorLayout.LayoutParams) fab.getLayoutParams()).bottomMargin;
			// Moves the button down in step with the App Bar moving up. With a 56px button, a 16px
			// margin and the bar at Y = -actionBarHeight/2, the translation is +36px. At Y =
			// -actionBarHeight it is +72px, just out of view.
			float newYPosition = -((fab.getHeight() + fabBottomMargin) * (dependency.getY() / (float)actionBarHeight));
			fab.setTranslationY(newYPosition);
		}

		if (dependency instanceof Snackbar.SnackbarLayout) {
			// Raises the button by the visible part of the Snackbar. Math.min keeps it from going
			// below its resting place.
			float newYPosition = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
			fab.setTranslationY(newYPosition);
		}

		// Always tells CoordinatorLayout that the button moved.
		return true;
	}

	/**
	 * Constructor that needs to be specified if you want to
	 * use this behavior via XML.
	 */
	public ScrollingFABBehavior(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		// Get the toolbar height so we can translate according to the collapsing height.
		TypedValue typedValue = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
		}
	}

	/**
	 * The button depends on the App Bar and on Snackbars.
	 */
	@Override
	public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
		return (dependency instanceof AppBarLayout) || (dependency instanceof Snackbar.SnackbarLayout);
	}
}
