package com.ixroto.kandy.communication.watchdog;

/**
 * WatchDog interface which provides base functionality for devices connectivity
 */
public interface Watchdog {

    /**
     * Method called to resume the watch dog activities. sets paused to false.
     */
    void resume();


    /**
     * Method to add a WatchdogListener
     *@param listener The listener to add.
     * */
    void addListener(WatchdogListener listener);

    /**
     * Pauses the WD and destroys the scheduler.
     */
    void destroy();

    /**
     * Method to remove a WatchdogListener
     *@param listener The listener to remove.
     * */
    void removeListener(WatchdogListener listener);

    /**
     * Called when the reply to the ping sent by {@link com.ixroto.kandy.communication.watchdog.WatchdogBase#runPinger()} is received
     */
    void onPingReply();
}
