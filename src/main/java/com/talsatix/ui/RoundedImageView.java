/*
 * onSizeChanged rebuilds the clip path for each new size, and onDraw clips the ImageView drawing
 * to that path.
 */
package com.talsatix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose content is drawn inside a circle fitted to the view (avatars, chat image
 * thumbnails).
 */
public class RoundedImageView extends ImageView {

    private final Path clipPath = new Path();
    private final RectF clipRect = new RectF();

    public RoundedImageView(@NonNull Context context) {
        this(context, null);
    }

    public RoundedImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The circle is as wide as the shorter side, centred: for 200 x 100 the radius is 50 and
        // the box is 50,0 to 150,100.
        float radius = Math.min(w, h) / 2f;
        clipRect.set(w / 2f - radius, h / 2f - radius, w / 2f + radius, h / 2f + radius);
        clipPath.reset();
        // Corners with a radius of half the side of a square box make a full circle.
        clipPath.addRoundRect(clipRect, radius, radius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before the first size is known the path is empty, and the image is drawn without
        // clipping.
        if (clipPath.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        // Restoring to the saved count removes the clip before anything else draws on the canvas.
        canvas.restoreToCount(save);
    }
}
