/*
 * A LinearLayout that discards every setPressed call, so it never takes a pressed state, even when
 * a parent passes its own press down to its children.
 */
package com.talsatix.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class UnpressableLinearLayout extends LinearLayout {
    public UnpressableLinearLayout(Context context) {
        super(context);
    }

    public UnpressableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public UnpressableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        // pressed state is ignored
    }
}
