package com.ixroto.kandy.communication.watchdog;

/**
 * Interface for watch dog events
 */
public interface WatchdogListener {
    /**
     * called from {@link WatchdogBase#onPingSuccess} after the watchdog receives a Ping
     * */
    void onPingSuccess();

    /**
     * called from {@link com.ixroto.kandy.communication.watchdog.WatchdogBase#onPingFailed()} when the ping sent by
     *{@link com.ixroto.kandy.communication.watchdog.WatchdogBase#runPinger()} fails
     * */
    void onPingFailed();

}
