/*
 * Deferred step that applies the keyboard margin and shows the already-chosen active panel once it
 * runs.
 */
package com.talsatix.chat;

final class PendingPanelShow implements Runnable
{
    final ChatPanelManager panelManager;
    PendingPanelShow(ChatPanelManager manager)
    {
        panelManager = manager;
    }

    @Override
    public void run()
    {
        // The manager sets activePanel before it hands this task over, and run() reads it
        // directly.
        panelManager.applyKeyboardMargin();
        panelManager.activePanel.showKeyboard(panelManager.keyboardHeight);
    }
}
