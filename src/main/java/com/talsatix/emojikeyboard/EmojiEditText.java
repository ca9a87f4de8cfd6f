/*
 * Edit field whose text passes through an EmojiInputFilter, which tags emoji characters; a text
 * watcher then swaps those tags for inline icon images. The filter and the watcher share the
 * filter's pendingTag to decide when the replacement runs.
 */
package com.talsatix.emojikeyboard;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Edit text that shows emoji icons
 *
 */

public class EmojiEditText extends EditText {
    @Nullable
    private String pendingText = null;
    private EmojiInputFilter emojiFilter;

    public EmojiEditText(Context context) {
        super(context);
        init(context);
    }

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EmojiEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    private void init(Context context) {
        emojiFilter = new EmojiInputFilter(context, this);
        // setFilters replaces any filters set earlier, including ones applied from XML attributes
        // such as a length limit.
        setFilters(new InputFilter[]{emojiFilter});

        this.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {  }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,  int after) {  }
            @Override
            public void afterTextChanged(Editable s) {
                // The edits made by replaceTagsWithIcons re-fire this callback while pendingText
                // still equals a non-empty pendingTag, and this check skips that nested run. When
                // there is no pending tag, every change is processed.
                if (TextUtils.isEmpty(pendingText) || !pendingText.equals(emojiFilter.pendingTag)) {
                    pendingText = emojiFilter.pendingTag;
                    emojiFilter.replaceTagsWithIcons(s);
                    // Both are reset after the run, so the next edit starts unguarded.
                    emojiFilter.pendingTag = null;
                    pendingText = null;
                }
            }
        });
    }

}
