/*
 * Draws a square-cornered border around a LinearLayout, with colour and width read from unprefixed
 * XML attributes, then draws the children over it.
 */
package com.talsatix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BorderedPanel extends LinearLayout {

    private float strokeWidth;

    private Paint fillPaint;
    private Paint strokePaint;

    private int borderColor = Color.rgb(255, 0, 0);

    public BorderedPanel(Context context, @NonNull AttributeSet attrs) {
        super(context, attrs);
        // The attribute is read with a null namespace, so it must be written without a prefix;
        // missing or empty text falls back to black, and any other text must be a form
        // Color.parseColor accepts or construction throws.
        String color = attrs.getAttributeValue(null, "borderColor");

        if (color == null || color.length() == 0)
            color = "#000000";

        borderColor = Color.parseColor(color);

        // A missing or empty value gives a width of 1; non-numeric text makes Float.parseFloat
        // throw.
        String strokeWidthStr = attrs.getAttributeValue(null, "strokeWidth");
        if (strokeWidthStr != null && strokeWidthStr.length() != 0)
            strokeWidth = Float.parseFloat((strokeWidthStr));
        else
            strokeWidth = 1;

        fillPaint = new Paint();
        fillPaint.setARGB(225, 75, 75, 75);
        fillPaint.setAntiAlias(true);


        strokePaint = new Paint();
        strokePaint.setColor(borderColor);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
    }


    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        RectF rectangle = new RectF();
        rectangle.set(0,0, getMeasuredWidth(), getMeasuredHeight());


        // Zero corner radii make a plain rectangle; drawing it before super.dispatchDraw puts the
        // children above the border.
        canvas.drawRoundRect(rectangle, 0, 0, strokePaint);

        super.dispatchDraw(canvas);
    }

}
