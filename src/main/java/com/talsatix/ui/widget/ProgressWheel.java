/*
 * Draws a grey rim with a brand-coloured arc over it. While progress is -1, the arc is a fixed
 * 90-degree segment that turns; otherwise it sweeps from the top. The spin advances one step per
 * drawn frame and asks for the next frame only while the view is visible.
 */
package com.talsatix.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.talsatix.R;

/**
 * A round progress indicator. Until a progress is set (and after reset) it spins as a busy
 * wheel; setProgress(0..100) draws the done part of the circle.
 */
public class ProgressWheel extends View {

    /**
     * The spinning arc is 90 degrees long and moves 8 degrees a frame, a full turn every 45
     * frames.
     */
    private static final int SPIN_ARC = 90;
    private static final int SPIN_STEP = 8;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * -1 means spinning; setProgress clamps its value to 0..100.
     */
    private int progress = -1;
    private int spinStart;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(width);
        rimPaint.setColor(getResources().getColor(R.color.black_op20));
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(width);
        barPaint.setColor(getResources().getColor(R.color.brand_main_color));
    }

    /**
     * Shows the done part, 0 to 100 percent.
     */
    public void setProgress(int percentage) {
        progress = Math.max(0, Math.min(100, percentage));
        invalidate();
    }

    /**
     * Back to the spinning wheel with no progress.
     */
    public void reset() {
        progress = -1;
        spinStart = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The circle's square box is centred and inset by the stroke width so the stroke is not
        // cut at the edge; a 100x60 view with a 6 px stroke gives a box from (26, 6) to (74, 54).
        float inset = rimPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f + inset;
        float top = (getHeight() - size) / 2f + inset;
        bounds.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        if (progress >= 0) {
            // Starts at -90 degrees, the top, and sweeps clockwise: 25 percent gives 90 degrees.
            canvas.drawArc(bounds, -90, progress * 360f / 100f, false, barPaint);
        } else {
            canvas.drawArc(bounds, spinStart, SPIN_ARC, false, barPaint);
            // A hidden wheel stops scheduling frames, and the spin goes on when the view is drawn
            // again.
            if (getVisibility() == VISIBLE) {
                spinStart = (spinStart + SPIN_STEP) % 360;
                postInvalidateOnAnimation();
            }
        }
    }
}
