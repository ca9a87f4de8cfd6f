package com.talsatix.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;

/**
 * <p>The CounterView extends RoundedBackgroundRelativeLayout. It's a simple counting
 * indicator.
 *
 */
public class CounterView extends RoundedBackgroundRelativeLayout {

    /**
     * Three characters keep the round shape, which also covers "99+".
     */
    private final int maxDigits = 3;
    private final int compactDigits = 2;
    private final int overflowThreshold = 99;
    private final String overflowText = "99+";

    private int count;
    private TextView countText;


    /**
     * Instantiates a new CounterView.
     *
     * @param context        the context
     * @param attrs          the attributes
     * @param defaultStyle   default style
     */
    public CounterView(@NonNull Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        countText = new TextView(context);
        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        countText.setLayoutParams(textViewParams);

        // -1 marks the text colour resource absent.
        TypedArray typedAttributes = context.obtainStyledAttributes(attrs, R.styleable.CounterView);
        int res_id = typedAttributes.getResourceId(R.styleable.CounterView_counterTextColor, -1);
        typedAttributes.recycle();
        if (res_id == -1)
            res_id = R.color.message_log_message_count_text_color;
        countText.setTextColor(KandyApplication.getInstance().getColor2(res_id));
        countText.setSingleLine();

        addView(countText);

        if(!isInEditMode())
        {
            // The font is read only outside the layout editor.
            TypedArray typedAttributes3 = context.obtainStyledAttributes(attrs, R.styleable.CounterView);

            if(typedAttributes3.hasValue(R.styleable.CounterView_counterFont))
            {
                int fontBase = typedAttributes3.getResourceId(R.styleable.CounterView_counterFont, 0);
                Typeface tf = KandyApplication.getInstance().getFont(fontBase);
                if(tf != null)
                    setTypeface(tf);
            }

            typedAttributes3.recycle();
        }
    }

    /**
     * Instantiates a new CounterView.
     *
     * @param context the context
     */
    public CounterView(@NonNull Context context) {
        this(context, null);
    }

    /**
     * Instantiates a new CounterView
     *
     * @param context                the context
     * @param attrs                  the attributes
     */
    public CounterView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Gets the counter view's count
     *
     * @return the count
     */
    public final int getCount() {
        return count;
    }

    /**
     * Sets the counter view's count. Counts above 99 are shown as "99+"
     *
     * @param count the count
     */
    public final void setCount(int count) {
        // The initial count is 0 with empty text, so a first setCount(0) leaves the counter blank.
        if (this.count == count)
            return;

        this.count = count;


        // e.g. 150 shows "99+" and 99 shows "99"; negative counts are shown as they are.
        if(this.count > overflowThreshold )
             countText.setText(overflowText);

        else
            countText.setText(String.valueOf(count));
    }

    /**
     * Sets the counter view's typeface.
     */
    public final void setTypeface(Typeface tf)
    {
        countText.setTypeface(tf);
    }

    // Checks whether the text is short enough to keep the counter round
    private boolean isShortText() {
        // Counts the displayed text, so "99+" is short at 3 characters.
        return countText.length() <= maxDigits;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after measuring; a changed minimum width only takes effect on a later measure pass.
        adjustMinimumWidth(getMeasuredWidth(), getMeasuredHeight());
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // When the minimum width changed, the base handling is skipped because another layout
        // follows.
        if (adjustMinimumWidth(w, h))
            return;

        super.onSizeChanged(w, h, oldw, oldh);
    }

    private boolean adjustMinimumWidth(int width, int height) {

        // Ensures the counter view remains round by setting the minimum width to be equal to its height, when the text is short.
        if (isShortText() && width < height) {
            setMinimumWidth(height);
            return true;
        }
        else {
            if(!isShortText() ){
                   // Long text gets its own width plus two thirds of its height, with integer
                   // division, e.g. height 20 and width 40 give 6*2+40 = 52.
                   int minW = countText.getMeasuredHeight()/3 * 2 + countText.getMeasuredWidth();

                   if( minW != width) {
                       setMinimumWidth( minW  );
                   }
            }
        }

        return false;
    }


    @Nullable
    @Override
    protected final RectF createRoundRect(int w, int h, float corner) {
        // Without a background colour there is no shape to draw.
        if (!hasBackgroundColor()) {
            return null;
        }

        RectF rect;

        if (isShortText()) {
            float diameter = corner * 2;
            // A circle centred in the view, e.g. w 40, h 30, corner 15 gives left 5, top 0 and
            // 30x30.
            float adjustedLeft = (w / 2) - corner;
            float adjustedTop = (h / 2) - corner;
            rect = new RectF(adjustedLeft, adjustedTop, adjustedLeft + diameter, adjustedTop + diameter);
        } else {
            // Longer text uses the base rounded rectangle.
            rect = super.createRoundRect(w, h, corner);
        }

        return rect;
    }
}
