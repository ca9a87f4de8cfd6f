/*
 * Hides its last child while its height is more than 10 px below the tallest height it has been
 * measured at, and shows that child otherwise. For example, after a measure at 1800 px, a height
 * of 1000 px hides it. The layout needs at least one child.
 */
package com.talsatix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class HideOnKeyboardLinearLayout extends LinearLayout  {
	
	int maxHeight = 0;

	public HideOnKeyboardLinearLayout(Context context) {
		super(context);
	}
	
	public HideOnKeyboardLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int mHeight = MeasureSpec.getSize(heightMeasureSpec);
	    if(mHeight > maxHeight){
	    	maxHeight = mHeight;
	    }
        if(maxHeight - 10 > mHeight){
        	this.getChildAt(getChildCount()-1).setVisibility(View.GONE);
        } else{
        	this.getChildAt(getChildCount()-1).setVisibility(View.VISIBLE);
        }
	    // Visibility changes before super.onMeasure, so this same pass already measures without
	    // the hidden child.
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	} 
}
