package com.talsatix.chat.ui.input;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.tortanor.ui.register.AfterTextChangedListener;

import java.util.Locale;

/**
 * Limits a text field to a number of characters and shows "typed/max" in a counter view.
 */
public final class MaxLengthCounter {

    private MaxLengthCounter() {
    }

    /**
     * A max of 0 or less leaves the field unlimited; the counter then shows the length alone.
     * The listener runs after every change.
     */
    public static void attach(final EditText editText, final TextView counter, final int maxLength, final AfterTextChangedListener listener) {
        if (maxLength > 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        update(counter, editText.length(), maxLength);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                update(counter, s.length(), maxLength);
                if (listener != null) {
                    listener.onAfterTextChanged();
                }
            }
        });
    }

    static void update(TextView counter, int length, int maxLength) {
        if (counter != null) {
            counter.setText(maxLength > 0 ? String.format(Locale.getDefault(), "%d/%d", length, maxLength) : String.valueOf(length));
        }
    }
}
