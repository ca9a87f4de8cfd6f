/*
 * Callback that reports a button click as a single int value.
 */
package com.talsatix.ui.topbar;

public interface ButtonClickListener {
    void onButtonClicked(int clickedButtonView);
}
