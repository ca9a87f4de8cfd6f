/*
 * ViewPager that forwards horizontal moves only while the finger travels left, so the user can
 * drag pages forward but not back. On each move it feeds the event to a VelocityTracker and
 * compares the x position with the previous one stored in lastTouchX. Only moves that are leftward
 * by both tests reach the pager. Down events and all other actions pass through, and every
 * non-down event updates lastTouchX. A GestureDetector with its listener is also built in the
 * constructor.
 */
package com.talsatix.ui.viewpager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;

public class OneDirectionalViewPager extends ViewPager
{
    protected VelocityTracker velocityTracker;
    protected GestureDetector gestureDetector;

    protected GestureDetector.SimpleOnGestureListener gestureListener;

    private final int edgeSize = 30;

    boolean edgeSwipeEnabled = true;

    /**
     * Ceiling of half the screen width: for 1081 px, 1081 - 540 = 541.
     */
    private int halfScreenWidth;

    float minSwipeVelocity;

    boolean swipeBlocked;

    /**
     * Starts at 1000, so the first move passes the position check when it is at x ≤ 1000.
     */
    float lastTouchX;


    public OneDirectionalViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        minSwipeVelocity = -10;
        lastTouchX = 1000;
        swipeBlocked = false;

        final DisplayMetrics metrics = KandyApplication.getInstance().getAppContext().getResources().getDisplayMetrics();
        halfScreenWidth = metrics.widthPixels - metrics.widthPixels / 2;

        velocityTracker = VelocityTracker.obtain();

        gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onShowPress(final MotionEvent e) {
                super.onShowPress(e);
            }

            @Override
            public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e) {
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDown(@NonNull final MotionEvent event) {

                LogManager.logger.debug("onDown");

                if (event.getX() > 300) {
                    // Presses beyond x = 300 clear edgeSwipeEnabled. Returning false tells the
                    // detector this down event was not consumed.
                    edgeSwipeEnabled = false;
                }

                return false;
            }
        };

        gestureDetector = new GestureDetector(gestureListener);
    }


    @Override
    public boolean onTouchEvent(@NonNull final MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // The down event is not added to the velocity tracker.
                return super.onTouchEvent(event);

            case MotionEvent.ACTION_MOVE:

                velocityTracker.addMovement(event);
                // Units of 1 give velocity in pixels per millisecond. A leftward move, such as 500
                // to 480, gives a negative value.
                velocityTracker.computeCurrentVelocity(1);
                float velocityX = velocityTracker.getXVelocity();

                // Only leftward swipes are passed on to the pager
                if (velocityX < 0 && event.getX() <= lastTouchX) {
                    lastTouchX = event.getX();
                    return super.onTouchEvent(event);
                }
                else {
                    lastTouchX = event.getX();
                    // The pager never sees this move, so it cannot drag rightward. Returning false
                    // reports the event as unhandled.
                    return false;
                }
            default:
                // Up, cancel and other actions still update lastTouchX and reach the pager, so it
                // can finish or cancel the drag.
                lastTouchX = event.getX();
                return super.onTouchEvent(event);
        }
    }
}
