/*
 * Tracks a drag gesture across a list of drop targets. DragLayer forwards its touch callbacks
 * here: onInterceptTouchEvent refreshes the display metrics and records the down point on
 * ACTION_DOWN. While dragging, onTouchEvent and dispatchTouchEvent move the DragView on each move
 * and report onDragOver when the finger stays over the same target. On release, they hand dragData
 * to the target under the point through onDrop. endDrag clears the dragging flag, makes the source
 * view visible again and removes the floating view. Coordinates are raw screen positions clamped
 * into the display size.
 */
package com.talsatix.ui.drag;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

public final class DragController
{
    /**
     * These are compared with sourceVisibility; VISIBLE_STATE makes endDrag show the source view
     * again.
     */
    public static int VISIBLE_STATE = 0;
    public static int DRAGGING_STATE = 1;
    private boolean dragging;
    private Context context;
    @Nullable
    private DragView dragView;
    private float downX;
    private float downY;
    @NonNull
    private Rect hitRect = new Rect();
    /**
     * A shared scratch array: findDropTarget first writes the target's screen position into it,
     * then the point relative to that target.
     */
    private final int[] location = new int[2];
    @NonNull
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    private Object dragData;
    private View sourceView;
    private View rootView;
    private int sourceVisibility;
    @NonNull
    private ArrayList<DropTarget> dropTargets = new ArrayList<>();
    @Nullable
    private DropTarget currentTarget;


    public DragController(Context context)
    {
        this.context = context;
    }

    public final boolean isDragging()
    {
        return dragging;
    }
    
    private void endDrag()
    {
        // Does nothing unless a drag is active, so repeated calls are harmless.
        if(dragging)
        {
            dragging = false;
            if(sourceVisibility == VISIBLE_STATE && sourceView != null)
                sourceView.setVisibility(View.VISIBLE);
            if(dragView != null)
            {
                dragView.removeFromWindow();
                // Cleared so that a later endDrag cannot remove the same view twice.
                dragView = null;
            }
        }
    }

    public final boolean onInterceptTouchEvent(@NonNull MotionEvent event)
    {
        int action = event.getAction();
        Log.d("DragController", "onInterceptTouchEvent start mDragging = " + dragging + ", action = " + event.getAction());
        if(action == MotionEvent.ACTION_DOWN)
        {
            WindowManager windowmanager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            windowmanager.getDefaultDisplay().getMetrics(displayMetrics);
        }

        // For example, with a width of 1080, a raw x of 1200 becomes 1079 and -5 becomes 0.
        int x = clamp((int)event.getRawX(), displayMetrics.widthPixels);
        int y = clamp((int)event.getRawY(), displayMetrics.heightPixels);
        switch(action)
        {
            case MotionEvent.ACTION_DOWN:
            	downX = x;
            	downY = y;
        		currentTarget = null;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if(dragging)
                    drop((float)x, (float)y);
                // The drop runs first, so the target receives the data before the source view is
                // restored.
                endDrag();
                break;

            default:
            	break;
        }
        // Returning true makes the parent take the rest of the gesture into onTouchEvent while a
        // drag is active.
        return dragging;
    }

    public final boolean dispatchUnhandledMove(View view, int direction)
    {
        Log.d("DragController", "dispatchUnhandledMove");
        return rootView != null ? rootView.dispatchUnhandledMove(view, direction) : false;
    }

    public final boolean onTouchEvent(@NonNull MotionEvent event)
    {
    	int action = event.getAction();
        int x = clamp((int)event.getRawX(), displayMetrics.widthPixels);
        int y = clamp((int)event.getRawY(), displayMetrics.heightPixels);
        Log.d("DragController", "onTouchEvent mDragging = " + dragging + ", action = " + event.getAction() + " X=" + x + " Y=" + y);
        return handleEvent(event, action, x, y);
    }

	private boolean handleEvent(@NonNull MotionEvent event, int action, int x, int y) {
		// Outside a drag the event is reported unconsumed, so normal touch handling goes on.
		if(!dragging) {return false;}				
		switch(action)
        {
            case MotionEvent.ACTION_DOWN:
            	downX = x;
            	downY = y;
                break;

            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;

            case MotionEvent.ACTION_UP:
                if(dragging)
                    drop((float)x, (float)y);

                endDrag();
                break;

            case MotionEvent.ACTION_MOVE:
            	// The floating view follows the unclamped raw point, while target lookup uses the
            	// clamped one.
            	dragView.updatePosition((int)event.getRawX(),  (int)event.getRawY());
            	int dragViewX = x;
            	int dragViewY = y;

            	int dropTargetLocation[] = location;
           	 	DropTarget dropTarget = findDropTarget(dragViewX, dragViewY, dropTargetLocation);
           	 	// onDragOver fires only from the second consecutive move over the same target; the
           	 	// first move just records it. The target receives the y offset inside itself.
           	 	if(dropTarget != null && currentTarget == dropTarget)
           	 	{
           	 		dropTarget.onDragOver(dropTargetLocation[1]);
           	 	}
           	 	currentTarget = dropTarget;
            	
        		break;

            default:
            	break;
        }
		return true;
	}

	private boolean drop(float x, float y)
    {
        Log.d("DragController", "drop X=" + x + " Y=" + y);
        boolean dropped = false;
        int dropLoc[] = location;
        int X = (int)x;
        int Y = (int)y;
        DropTarget dropTarget = findDropTarget(X, Y, dropLoc);
        if(dropTarget != null)
        {
            // The target gets the point's y offset inside itself as the position, plus the dragged
            // object.
            dropTarget.onDrop(dropLoc[1], dragData);
            dropped = true;
        }
        return dropped;
    }

    // searches the targets from the last added one; on a hit the location array holds the point relative to the target
    private DropTarget findDropTarget(int x, int y, int dropTargetLocationReturn[])
    {
        Rect hitRect = this.hitRect;
        ArrayList<DropTarget> dropTargetsLocale = dropTargets;

        for(int dropTargetIndex = dropTargetsLocale.size() - 1; dropTargetIndex >= 0; dropTargetIndex--)
        {
            DropTarget dropTarget = dropTargetsLocale.get(dropTargetIndex);
            dropTarget.getHitRect(hitRect);
            dropTarget.getLocationOnScreen(dropTargetLocationReturn);
            // getHitRect is in parent coordinates; shifting it by screen position minus left and
            // top makes it screen-based. For example, a target at top 100 shown at screen y 300
            // shifts down by 200.
            hitRect.offset(dropTargetLocationReturn[0] - dropTarget.getLeft(), dropTargetLocationReturn[1] - dropTarget.getTop());
            if(hitRect.contains(x, y))
            {
                dropTargetLocationReturn[0] = x - dropTargetLocationReturn[0];
                dropTargetLocationReturn[1] = y - dropTargetLocationReturn[1];
                return dropTarget;
            }
        }

        // On a miss, the location array still holds the last target's screen position.
        return null;
    }

    public final boolean dispatchTouchEvent(@NonNull MotionEvent event)
    {
        int action = event.getAction();
        int x = clamp((int)event.getRawX(), displayMetrics.widthPixels);
        int y = clamp((int)event.getRawY(), displayMetrics.heightPixels);
        Log.d("DragController", "dispatchTouchEvent mDragging = " + dragging + ", action = " + event.getAction() + " X=" + x + " Y=" + y);
        return handleEvent(event, action, x, y);
    }

    /**
     * Targets added later are searched first, so they win where targets overlap.
     */
    public final void addDropTarget(DropTarget target)
    {
        dropTargets.add(target);
    }


    /**
     * Keeps a coordinate within 0 to bound - 1; for example, with bound 1920, 1920 becomes 1919.
     */
    private static int clamp(int x, int bound)
    {
        if(x < 0)
            return 0;
        if(x >= bound)
            return bound - 1;
        else
            return x;
    }
}
