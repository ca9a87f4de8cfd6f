/*
 * Turns the touch events a layout receives into drag start, move and end calls on a DragListener,
 * and after each move or release tells a DropCallback whether the dragged view overlaps the accept
 * view, the reject view or neither. A drag only begins with a down event inside the dragged view.
 * The grab offset recorded on that down event is kept in fields and reused by every later move. On
 * release the end call comes before the final drop call.
 */
package com.talsatix.ui.widget.micrecordlayout;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drag's listener
 */
final class DragTouchHandler {

    private DropCallback callback;
    private DragListener dragListener;

    /**
     * Allocated on first use and refilled from the three views at every event, so changes made to
     * them by Rect.intersect in dispatchDrop never carry over to the next event.
     */
    private Rect rejectRect;
    private Rect acceptRect;
    private Rect recordRect;

    private float touchOffsetX = 0F;
    private float touchOffsetY = 0F;

    /**
     * Set callback which fired on each move, release or cancel of the dragged view
     */
    public final void setCallback(DropCallback callback) {
        this.callback = callback;
    }

    /**
     * Set drag listener which will fired on each drag event
     */
    public final void setDragListener(DragListener listener) {
        dragListener = listener;
    }

    public final boolean handleTouch(@NonNull View acceptHitbox, @NonNull View rejectHitbox,
                                     @NonNull View target, @NonNull MotionEvent event){
        if (rejectRect == null) rejectRect = new Rect();
        rejectHitbox.getHitRect(rejectRect);

        if (acceptRect == null) acceptRect = new Rect();
        acceptHitbox.getHitRect(acceptRect);

        if (recordRect == null) recordRect = new Rect();
        target.getHitRect(recordRect);

        // Coordinates are in the layout's frame, so all three views must be its direct children.
        // A down event outside the record button is left unconsumed and reaches neither listener
        // nor callback.
        if (event.getAction() == MotionEvent.ACTION_DOWN
                && !recordRect.contains((int) event.getX(), (int) event.getY())) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (dragListener != null) dragListener.onDragStart();
                // Gap between the view's position and the finger in screen coordinates. For
                // example, view x 200 and raw x 240 give -40, so a later raw x of 300 puts the
                // view at 260 and keeps the grab point under the finger.
                touchOffsetX = target.getX() - event.getRawX();
                touchOffsetY = target.getY() - event.getRawY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragListener != null) {
                    float x = event.getRawX() + touchOffsetX;
                    float y = event.getRawY() + touchOffsetY;
                    dragListener.onDragMove(x,y);
                }
                // Intermediate drop report with false, so the callback can only preview the
                // target.
                dispatchDrop(false);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // End goes out before the final drop, so the listener's reset runs ahead of the
                // callback's release handling.
                if (dragListener != null) dragListener.onDragEnd();
                dispatchDrop(true);
                break;
            }
            default:
                // Other actions, such as extra pointers, are not consumed.
                return false;
        }
        return true;
    }

    private void dispatchDrop(boolean finalCall) {
        // Accept is checked first, so a record button overlapping both hitboxes counts as an
        // accept.
        if (acceptRect.intersect(recordRect)) {
            if (callback != null) callback.onAcceptDrop(finalCall);
        } else if (rejectRect.intersect(recordRect)) {
            if (callback != null) callback.onRejectDrop(finalCall);
        } else {
            if (callback != null) callback.onDropElsewhere(finalCall);
        }
    }

    interface DragListener {
        void onDragStart();

        void onDragMove(float x, float y);

        void onDragEnd();
    }

    interface DropCallback {
        void onAcceptDrop(boolean finalCall);

        void onRejectDrop(boolean finalCall);

        void onDropElsewhere(boolean finalCall);
    }
}
