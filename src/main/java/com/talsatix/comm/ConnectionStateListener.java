package com.talsatix.comm;

public interface ConnectionStateListener {
    /**
     * @param bShow if ture then the proccess dialog will be shown otherwise dismissed
     */
    void onTryingToConnect(boolean bShow);

    /**
     * in case of connection progress dialog is supposed to be shown and time is out only once this listener will be called.
     */
    void onShowConnectingTimeoutReached();

    /**
     * in case network is available but unreachable by http server.
     */
    void onShowConnectedTimeoutReached();

    /**
     * in case network is not available
     */
    void onNoValidConnection();

    /**
     * once a valid connection to the http server is reached or not is changes the server reachable state.
     *
     * @param bConnected true if http server is reachable
     */
    void onConnected(boolean bConnected);
}
