/*
 * A layout that hands its touch, key and unhandled-move callbacks to a DragController when one is
 * set, and otherwise falls back to the normal ViewGroup behaviour. It is also a drop target itself
 * and forwards onDrop and onDragOver to a DragListener. To receive drops, the layer must also be
 * registered with DragController.addDropTarget.
 */
package com.talsatix.ui.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class DragLayer extends MyAbsoluteLayout implements DropTarget
{
    DragController dragController;
    DragListener dragListener;

    public DragLayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public final void setDragController(DragController controller)
    {
        dragController = controller;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyevent)
    {
        // While a drag is active, key events are reported as consumed and never reach the
        // children.
        return (dragController != null ? dragController.isDragging() : false) || super.dispatchKeyEvent(keyevent);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionevent)
    {
        if(dragController != null)
            return dragController.onInterceptTouchEvent(motionevent);
        else
            return super.onInterceptTouchEvent(motionevent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionevent)
    {
        if(dragController != null)
            return dragController.onTouchEvent(motionevent);
        else
            return super.onTouchEvent(motionevent);
    }

    @Override
    public boolean dispatchUnhandledMove(View view, int direction)
    {
        if(dragController != null)
            return dragController.dispatchUnhandledMove(view, direction);
        else
            return super.dispatchUnhandledMove(view, direction);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionevent)
    {
        // The controller runs first; only when it returns false, as it does outside a drag, do
        // children get the event.
        return (dragController != null ? dragController.dispatchTouchEvent(motionevent) : false) || super.dispatchTouchEvent(motionevent);
    }

    @Override
    public final void onDrop(int position, Object obj)
    {
        // Without a listener a drop is silently ignored.
        if(dragListener != null)
            dragListener.onDrop(position, obj);
    }

    @Override
    public final void onDragOver(int position)
    {
        if(dragListener != null)
            dragListener.onDragOver(position);
    }

    public final void setDragListener(DragListener draglistener)
    {
        dragListener = draglistener;
    }

    /**
     * Both callbacks receive the point's y offset within the layer, as computed by DragController.
     */
    public static interface DragListener
    {
        public abstract void onDragOver(int position);
        public abstract void onDrop(int position, Object obj);
    }
}
