package com.talsatix.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows "count/max" for a text message being edited. The limit is one SMS: 160 characters of
 * plain text, or 70 once the text holds a character outside basic ASCII.
 */
public class MessageSymbolCounterView extends TextView {

    static final int MAX_PLAIN_SYMBOLS = 160;
    static final int MAX_UNICODE_SYMBOLS = 70;

    /**
     * Gets the counts as the text changes; addTextWatcher must attach the counter's watcher to
     * the edited field.
     */
    public interface SymbolCountListener {
        void onCountChanged(int count, int maxCount);

        void addTextWatcher(TextWatcher watcher);
    }

    public MessageSymbolCounterView(Context context) {
        super(context);
    }

    public MessageSymbolCounterView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCounterListener(@NonNull final SymbolCountListener listener) {
        listener.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int maxCount = maxSymbols(s);
                setText(s.length() + "/" + maxCount);
                listener.onCountChanged(s.length(), maxCount);
            }
        });
    }

    static int maxSymbols(@NonNull CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0x7F) {
                return MAX_UNICODE_SYMBOLS;
            }
        }
        return MAX_PLAIN_SYMBOLS;
    }
}
