/*
 * A touch is handled in three steps: ACTION_DOWN picks a handle by x and reports it, ACTION_MOVE
 * slides that handle, and ACTION_UP or ACTION_CANCEL releases it. The grabbed handle and the down
 * position are kept between these events. Each release slides the handle back; only an ACTION_UP
 * past half the width reports the action.
 */
package com.talsatix.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talsatix.R;

/**
 * The incoming-call slider: the answer handle (1) on the left and the decline handle (2) on the
 * right. Grabbing a handle reports onTrigger; dragging it more than half way across and letting
 * go reports onActionEnded. A handle let go earlier slides back.
 */
public class SlidingTab extends FrameLayout {

    /**
     * These values are passed to both listeners to say which handle moved.
     */
    public static final int LEFT_HANDLE = 1;
    public static final int RIGHT_HANDLE = 2;

    public interface OnTriggerListener {
        void onTrigger(int whichHandle);
    }

    public interface OnActionListener {
        void onActionEnded(int whichHandle);
    }

    private final ImageView leftHandle;
    private final ImageView rightHandle;
    @Nullable
    private OnTriggerListener onTriggerListener;
    @Nullable
    private OnActionListener onActionListener;
    @Nullable
    private ImageView grabbed;
    /**
     * The x of ACTION_DOWN; each move is measured from it.
     */
    private float downX;

    public SlidingTab(Context context) {
        this(context, null);
    }

    public SlidingTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        leftHandle = new ImageView(context);
        leftHandle.setImageResource(R.drawable.ic_jog_dial_answer);
        addView(leftHandle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
        rightHandle = new ImageView(context);
        rightHandle.setImageResource(R.drawable.ic_jog_dial_decline);
        addView(rightHandle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
    }

    public void setOnTriggerListener(@Nullable OnTriggerListener listener) {
        onTriggerListener = listener;
    }

    public void setOnActionListener(@Nullable OnActionListener listener) {
        onActionListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only x is tested, and the left handle is tested first; a down between the
                // handles returns false, so the rest of that gesture is not delivered here.
                if (x <= leftHandle.getRight()) {
                    grabbed = leftHandle;
                } else if (x >= rightHandle.getLeft()) {
                    grabbed = rightHandle;
                } else {
                    return false;
                }
                downX = x;
                if (onTriggerListener != null) {
                    onTriggerListener.onTrigger(handleOf(grabbed));
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (grabbed == null) {
                    return false;
                }
                // Distance from where the finger went down, not from the handle's resting place.
                float dx = x - downX;
                // The answer handle only moves right and the decline handle only left.
                grabbed.setTranslationX(grabbed == leftHandle ? Math.max(0, dx) : Math.min(0, dx));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (grabbed == null) {
                    return false;
                }
                ImageView handle = grabbed;
                // Cleared first so that later move or up events without a new down are ignored.
                grabbed = null;
                // ACTION_CANCEL never counts; for a width of 600 px the handle must be more than
                // 300 px from its resting place.
                boolean done = event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(handle.getTranslationX()) > getWidth() / 2f;
                // The handle slides back over 200 ms whether or not the action counts.
                handle.animate().translationX(0).setDuration(200).start();
                if (done && onActionListener != null) {
                    onActionListener.onActionEnded(handleOf(handle));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private int handleOf(ImageView handle) {
        // Any handle other than the left one maps to RIGHT_HANDLE.
        return handle == leftHandle ? LEFT_HANDLE : RIGHT_HANDLE;
    }
}
