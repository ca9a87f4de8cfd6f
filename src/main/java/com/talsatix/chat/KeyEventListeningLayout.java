/*
 * A LinearLayout that lets a pluggable KeyHandler claim keys before the input method sees them.
 * For a claimed key, the first down press is tracked through the view's key dispatcher state and
 * consumed. The matching release then calls onKeyUp, and every other event goes through normal
 * pre-IME dispatch.
 */
package com.talsatix.chat;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class KeyEventListeningLayout extends LinearLayout {
    /**
     * Public and may be null; while it is null, every key goes to the default pre-IME dispatch.
     */
    public KeyHandler keyHandler;

    public KeyEventListeningLayout(Context context) {
        super(context);
    }

    public KeyEventListeningLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyEventListeningLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public KeyEventListeningLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean dispatchKeyEventPreIme(@NonNull KeyEvent event) {
        // This runs before the input method handles the event, so a claimed key is intercepted
        // even while the soft keyboard is showing.
        if (keyHandler != null && keyHandler.shouldHandleKey(event.getKeyCode())) {
            KeyEvent.DispatcherState dispatcherState = this.getKeyDispatcherState();
            // With no dispatcher state, for example when the view is not attached to a window,
            // tracking is impossible and the event falls through to default dispatch.
            if (dispatcherState != null) {
                // Only the first down is tracked and
                // consumed; repeats fall through. onKeyUp fires only for an up that matches a
                // tracked, uncancelled down.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    dispatcherState.startTracking(event, this);
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled() && dispatcherState.isTracking(event)) {
                    this.keyHandler.onKeyUp();
                    return true;
                }
            }
        }

       // Unclaimed keys, repeats, cancelled ups and ups with no tracked down all reach the default
       // handling.
       return super.dispatchKeyEventPreIme(event);
    }

    /**
     * shouldHandleKey picks which key codes to claim, and onKeyUp runs once for each completed,
     * uncancelled press of a claimed key.
     */
    public interface KeyHandler {
        boolean shouldHandleKey(int keyCode);
        void onKeyUp();
    }
}
