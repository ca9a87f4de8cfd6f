package com.talsatix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose background colour (android:background or setBackgroundColor) is drawn
 * as a rounded shape: by default a rectangle with ends as round as half the height. Subclasses
 * shape it in createRoundRect.
 */
public class RoundedBackgroundRelativeLayout extends RelativeLayout {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean hasBackgroundColor;

    public RoundedBackgroundRelativeLayout(@NonNull Context context) {
        this(context, null);
    }

    public RoundedBackgroundRelativeLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedBackgroundRelativeLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        Drawable background = getBackground();
        if (background instanceof ColorDrawable) {
            setBackgroundColor(((ColorDrawable) background).getColor());
        }
    }

    /**
     * The colour fills the rounded shape rather than the whole view.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        hasBackgroundColor = true;
        setBackground(null);
        invalidate();
    }

    protected boolean hasBackgroundColor() {
        return hasBackgroundColor;
    }

    /**
     * The shape to fill for a view of w x h whose corners have the given radius; null draws none.
     */
    @Nullable
    protected RectF createRoundRect(int w, int h, float corner) {
        return new RectF(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float corner = Math.min(getWidth(), getHeight()) / 2f;
        RectF rect = createRoundRect(getWidth(), getHeight(), corner);
        if (rect != null && hasBackgroundColor) {
            canvas.drawRoundRect(rect, corner, corner, backgroundPaint);
        }
        super.onDraw(canvas);
    }
}
