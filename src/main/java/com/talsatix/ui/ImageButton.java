/*
 * Extends the platform image button to paint a text label over its image, configured from
 * unnamespaced XML attributes read once in the constructors. The paint is built after the
 * attributes because it takes textColor, and draw paints the image first, then the text, centred
 * when a textPosition is given and shifted further while pressed.
 */
package com.talsatix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.talsatix.KandyApplication;
import com.talsatix.R;

public class ImageButton extends android.widget.ImageButton {

    @Nullable
    private TextPaint textPaint = null;


    /**
     * Becomes null when the attribute is absent, and draw then uses the plain offsets.
     */
    protected String textPosition = "";

    protected int textOffsetX = 0;
    protected int textOffsetY = 0;
    protected int textPressedOffsetX = 0;
    protected int textPressedOffsetY = 0;
    protected float textSize = 0;
    protected String text = "";
    protected int textColor = 0;


    public ImageButton(Context context, @NonNull AttributeSet attributeSet)
    {
        super(context, attributeSet, 0);
        readAttributes(attributeSet);
        initPaint();
    }

    public ImageButton(Context context, @NonNull AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);
        readAttributes(attributeSet);
        initPaint();
    }

    private void readAttributes(@NonNull AttributeSet attributeSet)
    {
        // A missing or empty colour falls back to "#000000"; Color.parseColor throws
        // IllegalArgumentException for a value it cannot parse.
        String colorString = attributeSet.getAttributeValue(null, "textColor");

        if (colorString == null || colorString.length() == 0)
        {
            colorString = "#000000";
        }
        textColor = Color.parseColor(colorString);

        // Left empty when the attribute is absent.
        text = attributeSet.getAttributeValue(null, "text");
        if (text == null)
        {
            text = "";
        }

        textPosition = attributeSet.getAttributeValue(null, "textPosition");
        // Defaults to 0 when the attribute is absent.
        textSize = attributeSet.getAttributeFloatValue(null, "textSize", 0);
        textOffsetX = attributeSet.getAttributeIntValue(null, "textOffsetX", 0);
        textOffsetY = attributeSet.getAttributeIntValue(null, "textOffsetY", 0);
        textPressedOffsetX = attributeSet.getAttributeIntValue(null, "textPressedOffsetX", 0);
        textPressedOffsetY = attributeSet.getAttributeIntValue(null, "textPressedOffsetY", 0);
    }

    /**
     * Must run after readAttributes, since it copies textColor into the paint.
     */
    private void initPaint()
    {
        textPaint = new TextPaint();
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(1);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_bold));
    }


    @Override
    public void draw(@NonNull Canvas canvas)
    {
        super.draw(canvas);
        // Size and colour are re-applied on each draw, so changing the fields shows on the next
        // redraw.
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        int x = textOffsetX;
        int y = textOffsetY;
        // With any non-null position the configured offsets are replaced by centring: for a 100 px
        // wide, 60 px high clip and text measuring 39.2 px, ceil gives 40, x is (100 - 40) / 2 =
        // 30 and the baseline y is 60 / 2 + 3 = 33.
        if (textPosition != null && textPosition.length() >= 0)
        {
            Rect rect = canvas.getClipBounds();
            float measureText = Layout.getDesiredWidth(text, textPaint);
            final int calc =  (rect.width() - (int)Math.ceil(measureText)) / 2;
            x = calc;
            y = rect.height() / 2 + 3;
        }
        // The pressed offsets are added to either position, centred or offset.
        if (isPressed())
        {
            x += textPressedOffsetX;
            y += textPressedOffsetY;
        }
        canvas.drawText(text, x, y, textPaint);
    }
}
