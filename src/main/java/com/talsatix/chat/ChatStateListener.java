package com.talsatix.chat;

/**
 * Interface to interact with chat states
 */
public interface ChatStateListener {

    /**
     * callback on item changed
     */
    void onItemChanged(PanelSelector sender, ChatScreen chatScreen);

    /**
     * callback on pause
     */
    void onPause();

    /**
     * callback on resume
     */
    void onResume();

    /**
     * binds input focus handling to the selector
     * @param selector selector to notify on focus
     */
    void bindFocus(PanelSelector selector);

    /**
     * show specific keyboard
     *
     * @param keyboard type
     */
    void showKeyboard(int keyboard);


    /**
     * Hide Keyboard
     *
     * @param sender sender of task
     * @param keyboard type of keyboard
     */
    void hideKeyboard(PanelSelector sender, int keyboard);

}
