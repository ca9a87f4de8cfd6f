/*
 * Shows the view built by a subclass as a full-width popup at the bottom of the screen, sized to
 * the keyboard height, whenever the chat state listener reports the keyboard shown. It hides that
 * popup when the keyboard is hidden, either at once or after a delay. The popup and its content
 * view are built on the first showKeyboard call and reused for later shows.
 */
package com.talsatix.chat;

import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public abstract class BasePopupWindow implements ChatStateListener {

    private PopupWindow popupWindow;
    /**
     * Built when the object is constructed, so it posts delayed dismissals to the Looper of the
     * constructing thread.
     */
    private final Handler handler = new Handler();
    private View contentView;

    public BasePopupWindow() {
    }

    protected abstract View createContentView();

    @Override
    public void showKeyboard(int keyboardHeight) {
        // The content view is built only once; later calls just resize and re-show the same popup.
        if (popupWindow == null) {
            contentView = createContentView();
            // Height starts at 0 and is set from keyboardHeight before every show.
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        }

        popupWindow.setHeight(keyboardHeight);
        popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void hideKeyboard(PanelSelector panelSelector, int delay) {
        // The delay is in milliseconds; zero or a negative delay dismisses at once.
        if (delay > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    popupWindow.dismiss();
                }
            }, delay);
        } else {
            popupWindow.dismiss();
        }

    }
}
