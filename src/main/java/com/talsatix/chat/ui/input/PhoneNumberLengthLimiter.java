/*
 * Caps the digits typed into a phone field and keeps a digit counter up to date. apply installs an
 * InputFilter that replaces every filter the field had, then sets the counter from the current
 * text and adds a watcher that recounts after each edit and then calls the listener. Both the
 * filter and the counter count digits through countDigits.
 */
package com.talsatix.chat.ui.input;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.tortanor.ui.register.AfterTextChangedListener;

/**
 * Limits a phone number field to a number of digits (separators such as spaces or dashes don't
 * count) and shows "digits/max" in a counter view.
 */
public final class PhoneNumberLengthLimiter {

    private PhoneNumberLengthLimiter() {
    }

    public static void apply(final EditText editText, final TextView counter, final int maxDigits, final AfterTextChangedListener listener) {
        if (maxDigits > 0) {
            editText.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // The digits that survive the edit are those outside the replaced range
                    // dstart..dend of the current text.
                    int kept = countDigits(dest, 0, dstart) + countDigits(dest, dend, dest.length());
                    int room = maxDigits - kept;
                    // Returning null tells the framework to insert the source unchanged.
                    if (countDigits(source, start, end) <= room) {
                        return null;
                    }
                    // Keep the inserted text up to the last digit that still fits.
                    StringBuilder accepted = new StringBuilder();
                    // With room 2, inserting "1-2-3" keeps "1", "-", "2" and "-", then stops at
                    // "3". Separators before the first digit that does not fit are kept, and
                    // nothing after it is.
                    for (int i = start; i < end; i++) {
                        char c = source.charAt(i);
                        if (Character.isDigit(c)) {
                            if (room == 0) {
                                break;
                            }
                            room--;
                        }
                        accepted.append(c);
                    }
                    return accepted;
                }
            }});
        }
        // With maxDigits 0 or less there is no filter, and the counter shows the digit count
        // alone.
        MaxLengthCounter.update(counter, countDigits(editText.getText(), 0, editText.length()), maxDigits);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                MaxLengthCounter.update(counter, countDigits(s, 0, s.length()), maxDigits);
                if (listener != null) {
                    listener.onAfterTextChanged();
                }
            }
        });
    }

    static int countDigits(CharSequence text, int from, int to) {
        int digits = 0;
        for (int i = from; i < to; i++) {
            if (Character.isDigit(text.charAt(i))) {
                digits++;
            }
        }
        return digits;
    }
}
