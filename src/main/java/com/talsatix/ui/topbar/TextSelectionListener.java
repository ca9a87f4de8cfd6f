/*
 * Callback that reports a selected filter label as a string.
 */
package com.talsatix.ui.topbar;

public interface TextSelectionListener {
    public void onTextSelected(String filterLabel);
}
