/*
 * Measures a grid tall enough to show every row at once, until lockSize switches it back to normal
 * GridView measuring.
 */
package com.talsatix.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * a gridview that takes the full height of its items unless its size is locked
 */
public class FixedSizeGridView extends GridView {

	boolean sizeLocked = false;

	public FixedSizeGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (sizeLocked) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// Integer.MAX_VALUE >> 2 is the largest size that fits beside the mode bits of a
			// MeasureSpec. With AT_MOST, the grid measures all of its rows.
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
					MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);

			// Writing the measured height into the layout params keeps later layout passes at that
			// height.
			getLayoutParams().height = getMeasuredHeight();
		}
	}

	public final void lockSize() {
		sizeLocked = true;
	}

}
