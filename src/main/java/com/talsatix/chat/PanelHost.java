package com.talsatix.chat;

/**
 * Host callbacks ChatPanelManager uses to report keyboard height and to coordinate with the rich
 * message panel.
 */
@Deprecated
public interface PanelHost
{
    /**
     * Call method for change event. Apply for example when rich message panel should be open.
     */
    void openRichMediaPanel();

    /** @return true if ANY bottom panel is shown. */
    boolean isBottomPanelShown();

    /** Hide ALL bottom panels. */
    void closeBottomPanel();

    /** This method should be called when keyboard is switched and changed height. */
    void onKeyboardHeightChanged(int padding);

    /**
     * While true, ChatPanelManager defers showing a panel until closeRichMessagePanel's callback
     * runs.
     */
    boolean isRichMessageOpen();

    /**
     * Close rich message if it is open, and invoke {@code callback} when holder is closed.
     */
    void closeRichMessagePanel(Runnable callback);
}
