/*
 * ViewPager subclass that only passes the context and XML attributes to ViewPager.
 */
package com.talsatix.ui.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class OpenMenuViewPager extends ViewPager
{
    public OpenMenuViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
}
