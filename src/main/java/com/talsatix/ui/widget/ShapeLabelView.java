/*
 * Text label drawn on a rounded-rectangle GradientDrawable whose fill colour and corner radius
 * come from the ShapeLabelView styleable attributes. Only the constructors that receive attributes
 * build that background; the one-argument constructor keeps the inherited one. Later colour
 * changes are applied to the existing shape, so its corners survive.
 */
package com.talsatix.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.talsatix.R;
import com.talsatix.ui.TypefaceTextView;

/**
 * Shaped TextView
 */
public class ShapeLabelView extends TypefaceTextView {

    public ShapeLabelView(Context context) {
        super(context);
    }

   public ShapeLabelView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public ShapeLabelView(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    @Override
    public void setBackgroundColor(@ColorInt int color) {
        Drawable drawable = getBackground();
        // Shape backgrounds are recoloured in place rather than replaced, since replacing them
        // would drop the rounded corners. mutate() keeps the change from reaching other users of
        // the same drawable state.
        if (drawable instanceof ShapeDrawable) {
            ((ShapeDrawable) drawable.mutate()).getPaint().setColor(color);
        } else if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable.mutate()).setColor(color);
        } else {
            super.setBackgroundColor(color);
        }
    }

    private void applyAttributes(@NonNull Context context, AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ShapeLabelView);
        // Read as a pixel size, then passed through dipToPx below.
        float radius = arr.getDimensionPixelSize(R.styleable.ShapeLabelView_shapeRadius, 0);
        @ColorInt int backgroundColor = arr.getColor(R.styleable.ShapeLabelView_shapeBackgroundColor, 0);
        GradientDrawable gd = new GradientDrawable();
        // A zero value leaves the fill unset.
        if (backgroundColor != 0) gd.setColor(backgroundColor);
        // A missing or zero radius falls back to 4, converted the same way.
        if (radius > 0) {
            gd.setCornerRadius(dipToPx(radius));
        } else {
            gd.setCornerRadius(dipToPx(4));
        }

        setBackground(gd);

        // Recycled only after every value has been read.
        arr.recycle();
    }

    private int dipToPx(float dipValue) {
        // Scales by horizontal dpi over the 160-dpi baseline, not by the density bucket; for
        // example, an xdpi of 320 turns 4 into 8 pixels.
        return Math.round(dipValue * (getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }
}
