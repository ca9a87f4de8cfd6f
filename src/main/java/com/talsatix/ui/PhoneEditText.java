/*
 * fitText is run on each text change, on each size change and by setMaxTextSize, so the size
 * follows both the text and the field width. It does nothing until setMaxTextSize has set a size
 * and the field has a width.
 */
package com.talsatix.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * The field of a dialled number: the text shrinks, down to half of the largest size, so that a
 * long number stays on one line in the field's width.
 */
public class PhoneEditText extends EditText {

    /**
     * Stays 0 until setMaxTextSize is called, and fitText returns early while it is 0.
     */
    private float maxTextSizeSp;

    public PhoneEditText(Context context) {
        this(context, null);
    }

    public PhoneEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                fitText();
            }
        });
    }

    /**
     * The largest text size, in sp.
     */
    public void setMaxTextSize(int sizeSp) {
        maxTextSizeSp = sizeSp;
        fitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText();
    }

    private void fitText() {
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        if (maxTextSizeSp <= 0 || available <= 0) {
            return;
        }
        float size = maxTextSizeSp;
        float scaled = getResources().getDisplayMetrics().scaledDensity;
        // The text is measured with the paint set to each trial size in px, sp times
        // scaledDensity.
        String text = getText() == null ? "" : getText().toString();
        getPaint().setTextSize(size * scaled);
        // Steps down 1 sp at a time and stops at half the maximum even if the text is still too
        // wide, e.g. from 30 sp it stops at 15 sp.
        while (size > maxTextSizeSp / 2 && getPaint().measureText(text) > available) {
            size -= 1;
            getPaint().setTextSize(size * scaled);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }
}
