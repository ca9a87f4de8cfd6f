package com.talsatix.ui;

import android.view.View;

import com.talsatix.R;

/**
 * A child of a custom selector layout with the values it shows when the layout is pressed and
 * when it is not: colour resources for a TextView, drawables (or colours) for an ImageView.
 */
public class ColorStyle {

    private final View view;
    private final int normalValue;
    private final int pressedValue;

    /**
     * A text that turns white while its row is pressed.
     */
    public ColorStyle(View view, int normalValue) {
        this.view = view;
        this.normalValue = normalValue;
        this.pressedValue = R.color.white;
    }

    public View getView() {
        return view;
    }

    public int getNormalValue() {
        return normalValue;
    }

    public int getPressedValue() {
        return pressedValue;
    }
}
