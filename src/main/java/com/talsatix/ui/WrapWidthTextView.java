package com.talsatix.ui;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that wraps to fit the text.
 * TextView which trys to fit its own width as close as possible to text. Can be used in multiline TextView as thin as possible.
 */

public class WrapWidthTextView extends TextView{

	public WrapWidthTextView(Context context) { super(context); }

	public WrapWidthTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WrapWidthTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public WrapWidthTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Shrinks the measured width to the widest laid-out line plus compound padding, so wrapped
	 * text has no empty space on the right. Height stays as TextView measured it. For example,
	 * lines of 80.2 and 95.6 px with 10 px padding on each side give 96 + 20 = 116.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		Layout layout = getLayout(); // may be null when no layout has been built yet
		if (layout != null){
			float max = 0;
			int lineCount = layout.getLineCount();
			for (int i = 0; i < lineCount; i++)
				if (layout.getLineWidth(i) > max) max = layout.getLineWidth(i);
			setMeasuredDimension((int)Math.ceil(max)+ getCompoundPaddingLeft() + getCompoundPaddingRight(), getMeasuredHeight());
		}
	}
}
