/*
 * A floating view that draws a bitmap over a rectangle filled with a fixed colour, in its own
 * application window. DragController moves it with updatePosition and removes it with
 * removeFromWindow. Its size is the bitmap size. The bitmap is recycled when the view leaves the
 * window, so it must not be used again afterwards. The touch overrides only log and defer to View.
 */
package com.talsatix.ui.drag;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class DragView extends View
{
    private Bitmap dragBitmap;
    private Paint paint;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private int offsetX;
    private int offsetY;
    /**
     * Starts at 1.0; only values below 0.999 shrink the drawing.
     */
    private float scale;

    /**
     * A view of the dragged bitmap, held at the given offset from the touch point; it floats in
     * its own window, whose layout updatePosition moves.
     */
    DragView(Context context, @NonNull Bitmap bitmap, int offsetX, int offsetY)
    {
        super(context);
        this.dragBitmap = bitmap;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scale = 1.0F;
        this.paint = new Paint();
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The window wraps the view's size, and FLAG_LAYOUT_NO_LIMITS lets it extend past the
        // screen edges. A TRANSLUCENT pixel format lets the fill's alpha show through.
        this.layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                android.graphics.PixelFormat.TRANSLUCENT);
        // Top-left gravity makes the x and y set in updatePosition offsets from the screen's
        // top-left corner.
        this.layoutParams.gravity = android.view.Gravity.LEFT | android.view.Gravity.TOP;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The size always equals the bitmap's, whatever the parent's measure specs allow.
        setMeasuredDimension(dragBitmap.getWidth(), dragBitmap.getHeight());
    }

    @Override
    @SuppressLint({"DrawAllocation"})
    protected void onDraw(@NonNull Canvas canvas)
    {
        // A new Paint is built on every draw, hence the lint suppression.
        Paint dragBackgroundPaint = new Paint();
        dragBackgroundPaint.setStyle(Paint.Style.FILL);
        dragBackgroundPaint.setColor(0x88DD0011);
        canvas.drawRect(0.0F, 0.0F, getWidth(), getHeight(), dragBackgroundPaint);
        if(scale < 0.999F)
        {
            // keep the scaled bitmap centred
            float deltaX = (float)dragBitmap.getWidth() - (float)dragBitmap.getWidth() * scale;
            deltaX /= 2.0F;
            // The width-based offset is used on both axes; for example, width 100 at scale 0.8
            // gives (100 - 80) / 2 = 10.
            canvas.translate(deltaX, deltaX);
            canvas.scale(scale, scale);
        }
        canvas.drawBitmap(dragBitmap, 0.0F, 0.0F, paint);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Detaching happens through removeFromWindow, so the bitmap is freed once the drag ends.
        dragBitmap.recycle();
    }

    final void updatePosition(int xPos, int yPos)
    {
        // For example, a touch at (500, 800) with offset (40, 60) places the window at (460, 740);
        // the view must already be added to the window manager.
        layoutParams.x = xPos - offsetX;
        layoutParams.y = yPos - offsetY;
        windowManager.updateViewLayout(this, layoutParams);
    }

    final void removeFromWindow()
    {
        windowManager.removeView(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        Log.e("DragView", "dispatchTouchEvent");
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        Log.e("DragView", "onTouchEvent");
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event)
    {
        Log.e("DragView", "dispatchGenericMotionEvent");
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        Log.e("DragView", "onGenericMotionEvent");
        return super.onGenericMotionEvent(event);
    }
}
