/*
 * Receives the ToolbarButton whose bound Android button was clicked.
 */
package com.talsatix.ui.layout.toolbar;

public interface ActionListener {
    void onAction(ToolbarButton button);
}
