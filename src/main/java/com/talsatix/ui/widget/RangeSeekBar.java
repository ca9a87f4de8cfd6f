/*
 * Values are held as thumb positions from 0 to 1 and converted on demand. toPixel maps them onto
 * the track, which is inset by half a thumb at each end, and toValue maps them into min..max in
 * the type of absoluteMin. A touch picks the nearer thumb, and each down and move event sets that
 * thumb from the x position, clamped so the left thumb never passes the right one; the bar is then
 * redrawn and the listener told. Until initialize runs, halfThumbWidth is 0, so the bar measures 0
 * high and the thumbs have no size.
 */
package com.talsatix.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.talsatix.R;

/**
 * A seek bar with two thumbs that pick a range between min and max (e.g. the first and last
 * frame of a video). initialize() must run before the bar is shown; the listener hears every
 * move of a thumb.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeChangeListener<T extends Number> {
        /**
         * Called with both values on each thumb move, including the first touch.
         */
        void onRangeChanged(RangeSeekBar bar, T leftValue, T rightValue);
    }

    private final T absoluteMin;
    private final T absoluteMax;
    /**
     * The bounds are kept as doubles, so the conversion works the same way for any Number type.
     */
    private final double min;
    private final double max;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float halfThumbWidth;
    /** Thumb positions, 0..1 of the track. */
    private double normalizedLeft = 0d;
    /**
     * The left position stays no greater than the right: both start at the ends, and moveThumb
     * clamps each one against the other.
     */
    private double normalizedRight = 1d;
    /**
     * Chosen on ACTION_DOWN and kept for the whole drag.
     */
    private boolean draggingLeft;
    private boolean dragging;
    @Nullable
    private OnRangeChangeListener<T> listener;

    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(context);
        this.absoluteMin = absoluteMin;
        this.absoluteMax = absoluteMax;
        this.min = absoluteMin.doubleValue();
        this.max = absoluteMax.doubleValue();
    }

    /**
     * Sets up the sizes and colours; call once before use.
     */
    public void initialize() {
        halfThumbWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        linePaint.setColor(getResources().getColor(R.color.grey));
        // The track and range lines are a third of the half-thumb width, 4 dp.
        linePaint.setStrokeWidth(halfThumbWidth / 3f);
        rangePaint.setColor(getResources().getColor(R.color.brand_main_color));
        rangePaint.setStrokeWidth(halfThumbWidth / 3f);
        thumbPaint.setColor(getResources().getColor(R.color.white));
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setOnRangeChangeListener(@Nullable OnRangeChangeListener<T> listener) {
        this.listener = listener;
    }

    public float getHalfThumbWidth() {
        return halfThumbWidth;
    }

    /** The x of the left thumb's centre, in this view's pixels. */
    public float getLeftPixel() {
        return toPixel(normalizedLeft);
    }

    /** The x of the right thumb's centre, in this view's pixels. */
    public float getRightPixel() {
        return toPixel(normalizedRight);
    }

    public T getSelectedMinValue() {
        return toValue(normalizedLeft);
    }

    public T getSelectedMaxValue() {
        return toValue(normalizedRight);
    }

    private float toPixel(double normalized) {
        // Example: with a half thumb of 12 px and a width of 224 px, the track is 200 px long, so
        // 0.5 maps to 12 + 100 = 112.
        return (float) (halfThumbWidth + normalized * (getWidth() - 2 * halfThumbWidth));
    }

    private double toNormalized(float x) {
        float width = getWidth() - 2 * halfThumbWidth;
        // Before layout the width is 0, so any touch maps to the start.
        if (width <= 0) {
            return 0d;
        }
        // Touches past either end clamp to 0 or 1.
        return Math.min(1d, Math.max(0d, (x - halfThumbWidth) / width));
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        // Example: with min 0, max 10 as Integer and position 0.25, the value is 2.5, rounded to
        // 3. Integer, Long and Float keep their type; other Numbers come back as Double.
        double value = min + normalized * (max - min);
        if (absoluteMin instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        } else if (absoluteMin instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        } else if (absoluteMin instanceof Float) {
            return (T) Float.valueOf((float) value);
        }
        return (T) Double.valueOf(value);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is one thumb diameter, cut to the offered size unless the parent leaves it
        // open; the width takes the offered size.
        int height = (int) (halfThumbWidth * 2);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        // The grey line spans every position a thumb centre can reach, and the coloured line
        // between the thumbs shows the chosen range.
        canvas.drawLine(halfThumbWidth, y, getWidth() - halfThumbWidth, y, linePaint);
        canvas.drawLine(getLeftPixel(), y, getRightPixel(), y, rangePaint);
        canvas.drawCircle(getLeftPixel(), y, halfThumbWidth, thumbPaint);
        canvas.drawCircle(getRightPixel(), y, halfThumbWidth, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken.
                draggingLeft = Math.abs(x - getLeftPixel()) <= Math.abs(x - getRightPixel());
                // On a tie, as when both thumbs sit at the same pixel, the left thumb is taken.
                dragging = true;
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // The touched thumb jumps to the finger at once, not only on the first move.
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves count only after a down on this view has started a drag.
                if (dragging) {
                    moveThumb(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveThumb(float x) {
        double normalized = toNormalized(x);
        if (draggingLeft) {
            // Each thumb is clamped against the other, so the two can meet but not cross.
            normalizedLeft = Math.min(normalized, normalizedRight);
        } else {
            normalizedRight = Math.max(normalized, normalizedLeft);
        }
        invalidate();
        if (listener != null) {
            // The listener gets values converted from the new positions on every move.
            listener.onRangeChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }
}
