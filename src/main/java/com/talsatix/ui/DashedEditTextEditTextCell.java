/*
 * An EditText that builds its own input connection, asking the keyboard for a number pad with a
 * Next action, and turns a one-character backspace deletion into DEL key press and release events.
 * All other deletions and key events go to the base connection.
 */
package com.talsatix.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.talsatix.log.LogManager;

public class DashedEditTextEditTextCell extends EditText {

    /**
     * Being null, it makes every log line start with the text "null".
     */
    @Nullable
    public static final String logPrefix = null;

    public DashedEditTextEditTextCell(final Context context) {
        super(context);
    }

    public DashedEditTextEditTextCell(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DashedEditTextEditTextCell(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }


    @NonNull
    @Override
    public InputConnection onCreateInputConnection(@NonNull final EditorInfo outAttrs) {
        LogManager.logger.debug(logPrefix + "onCreateInputConnection=");
        // The base class is not called, so these values replace any inputType or imeOptions set in
        // XML for the keyboard.
        outAttrs.actionLabel = null;
        outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_NEXT;
        return new DashedInputConnection(this);
    }

    private final class DashedInputConnection extends BaseInputConnection {

        public DashedInputConnection(final View targetView) {
            // true marks this as a full editor, so edits go through the Editable returned below.
            super(targetView, true);
        }

        @Override
        public Editable getEditable() {
            // Returns this view's own text, so committed digits land in this field.
            return DashedEditTextEditTextCell.this.getEditableText();
        }

        @Override
        public boolean sendKeyEvent(@NonNull final KeyEvent event) {
            LogManager.logger.debug(logPrefix + "sendKeyEvent=" + event.getAction());
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(final int beforeLength, final int afterLength) {

            // One character before the cursor and none after is a backspace; it is sent as DEL
            // down then DEL up, and because && short-circuits, the up event is skipped and false
            // returned if the down event is refused.
            if (beforeLength == 1 && afterLength == 0) {
                // backspace
                return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }
}
