/*
 * Ties a set of text input views to a PanelSelector. Touching any of the views focuses that view
 * and selects this handler as the active panel, and the show and hide calls drive the soft
 * keyboard for all the views. The lifecycle and item change callbacks do nothing.
 */
package com.talsatix.chat;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.talsatix.ui.SystemUtils;

/**
 * Panel for soft keyboard which had one or more views for text input
 */
public final class KeyboardFocusHandler implements ChatStateListener {

    @NonNull
    private final InputMethodManager inputMethodManager;
    private final View[] views;

    public KeyboardFocusHandler(@NonNull Context context, View[] view) {
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.views = view;
    }

    @Override
    public void onItemChanged(PanelSelector sender, ChatScreen chatScreen) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void bindFocus(@NonNull final PanelSelector selector) {
        // Each view is made focusable in touch mode so that requestFocus can take effect on a tap.
        for (final View view : views) {
            view.setFocusableInTouchMode(true);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View touchedView, MotionEvent motionEvent) {
                    view.requestFocus();
                    selector.selectPanel(KeyboardFocusHandler.this);
                    // Returning false leaves the touch event to the view's own handling, such as
                    // cursor placement.
                    return false;
                }
            });
        }
    }

    /**
     * The keyboard type is ignored; SHOW_IMPLICIT is requested for each view in turn.
     */
    @Override
    public void showKeyboard(int keyboard) {
        for (View view : views) {
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void hideKeyboard(PanelSelector sender, int keyboard) {
        SystemUtils.hideKeyboard(inputMethodManager, views);
    }
}
