/*
 * Dialer keypad widget that inflates a keypad layout into itself, wires its twelve buttons to its
 * own click handler, and turns each click into a character plus KeyEvent key code for one
 * registered listener. In the layout editor preview nothing is inflated or wired, so the widget
 * stays empty there. Clicks that arrive while no listener is set are dropped.
 */
package com.tortanor.ui.dialer;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.talsatix.R;
import com.talsatix.log.LogManager;

public class KeypadView extends FrameLayout implements View.OnClickListener {

    private static final String TAG = "KeypadView";

    /**
     * Single receiver of key presses; null means clicks are ignored, and setting another replaces
     * it.
     */
    private KeyPressListener keyPressListener;

    public KeypadView(@NonNull final Context context) {
        // All constructors chain down to the three-argument form, which does the inflation.
        this(context, null);
    }

    public KeypadView(@NonNull final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public KeypadView(@NonNull final Context context, final AttributeSet attributeSet, final int defaultStyle) {
        super(context, attributeSet, defaultStyle);

        if (!isInEditMode()) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with no parent and added as this frame's child, so the buttons are later
            // found through this view's findViewById.
            final View view = inflater.inflate(R.layout.keypad, null);
            addView(view);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Listeners are attached here, which runs when this view is itself inflated from XML; a
        // keypad created only in code does not get this call from the inflater, so its buttons
        // stay unwired.
        if (!isInEditMode()) {
            final View one = findViewById(R.id.keypad_one);
            one.setOnClickListener(this);
            final View two = findViewById(R.id.keypad_two);
            two.setOnClickListener(this);
            final View three = findViewById(R.id.keypad_three);
            three.setOnClickListener(this);
            final View four = findViewById(R.id.keypad_four);
            four.setOnClickListener(this);
            final View five = findViewById(R.id.keypad_five);
            five.setOnClickListener(this);
            final View six = findViewById(R.id.keypad_six);
            six.setOnClickListener(this);
            final View seven = findViewById(R.id.keypad_seven);
            seven.setOnClickListener(this);
            final View eight = findViewById(R.id.keypad_eight);
            eight.setOnClickListener(this);
            final View nine = findViewById(R.id.keypad_nine);
            nine.setOnClickListener(this);
            final View zero = findViewById(R.id.keypad_zero);
            zero.setOnClickListener(this);
            final View star = findViewById(R.id.keypad_star);
            star.setOnClickListener(this);
            final View pound = findViewById(R.id.keypad_pound);
            pound.setOnClickListener(this);
        }
    }

    public final void setKeyPressListener(final KeyPressListener keyPressListener) {
        this.keyPressListener = keyPressListener;
    }

    @Override
    public void onClick(@NonNull final View view) {
        if (keyPressListener != null) {
            final int id = view.getId();

            // Cleared only for an unknown id, so the listener receives only the twelve keypad
            // keys.
            boolean handled = true;

            final int keyCode;
            final int keyNumber;
            if (id == R.id.keypad_zero) {
                keyCode = KeyEvent.KEYCODE_0;
                // keyNumber holds the character code as an int and is cast back to char when
                // passed on; each character pairs with its key code, e.g. the pound button gives
                // '#' with KEYCODE_POUND.
                keyNumber = '0';
            } else if (id == R.id.keypad_one) {
                keyCode = KeyEvent.KEYCODE_1;
                keyNumber = '1';
            } else if (id == R.id.keypad_two) {
                keyCode = KeyEvent.KEYCODE_2;
                keyNumber = '2';
            } else if (id == R.id.keypad_three) {
                keyCode = KeyEvent.KEYCODE_3;
                keyNumber = '3';
            } else if (id == R.id.keypad_four) {
                keyCode = KeyEvent.KEYCODE_4;
                keyNumber = '4';
            } else if (id == R.id.keypad_five) {
                keyCode = KeyEvent.KEYCODE_5;
                keyNumber = '5';
            } else if (id == R.id.keypad_six) {
                keyCode = KeyEvent.KEYCODE_6;
                keyNumber = '6';
            } else if (id == R.id.keypad_seven) {
                keyCode = KeyEvent.KEYCODE_7;
                keyNumber = '7';
            } else if (id == R.id.keypad_eight) {
                keyCode = KeyEvent.KEYCODE_8;
                keyNumber = '8';
            } else if (id == R.id.keypad_nine) {
                keyCode = KeyEvent.KEYCODE_9;
                keyNumber = '9';
            } else if (id == R.id.keypad_star) {
                keyCode = KeyEvent.KEYCODE_STAR;
                keyNumber = '*';
            } else if (id == R.id.keypad_pound) {
                keyCode = KeyEvent.KEYCODE_POUND;
                keyNumber = '#';
            } else {
                keyCode = KeyEvent.KEYCODE_UNKNOWN;
                keyNumber = 0;
                handled = false;
                // Unknown ids are logged with the id and view and not passed on.
                LogManager.logger.d(TAG + ":onClick - unhandled view click event, id=" + id + ", view=" + view);
            }

            if (handled) {
                keyPressListener.onKeyPress((char) keyNumber, keyCode);
            }
        }
    }

    /**
     *  keypad-button press listener
     */
    public interface KeyPressListener {

        /**
         * Called once per keypad click with the typed character, one of 0 to 9, * or #, and its
         * matching KeyEvent key code.
         */
        void onKeyPress(char key, int keyCode);
    }
}
