package com.ixroto.kandy.settings2;

/**
 * Media server settings with no validation. Until set, host is null, the ints are 0 and the flags
 * are false.
 */
public final class CallSettings {
    private boolean enabled;
    private String host;
    private int port;

    private boolean secure;
    private int reconnectionIntervalMax;
    private int reconnectionIntervalMin;
    private int keepAliveIntervalMin;
    private int keepAliveIntervalMax;

    /**
     * @param port the port to set
     */
    public final void setPort(int port) {
        // Any int is accepted, including 0 or a negative port.
        this.port = port;
    }

    /**
     * @param host the host to set
     */
    public final void setHost(String host) {
        this.host = host;
    }

    /**
     * @param enabled the enabled to set
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the enabled
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * @return the host
     */
    public final String getHost() {
        return host;
    }

    /**
     * @param keepAliveIntervalMin the keepAliveIntervalMin to set
     */
    public final void setKeepAliveIntervalMin(int keepAliveIntervalMin) {
        this.keepAliveIntervalMin = keepAliveIntervalMin;
    }

    /**
     * @param secure the secure to set
     */
    public final void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * @return the port
     */
    public final int getPort() {
        return port;
    }

    /**
     * @param keepAliveIntervalMax the keepAliveIntervalMax to set
     */
    public final void setKeepAliveIntervalMax(int keepAliveIntervalMax) {
        this.keepAliveIntervalMax = keepAliveIntervalMax;
    }

    /**
     * @param reconnectionIntervalMin the reconnectionIntervalMin to set
     */
    public final void setReconnectionIntervalMin(int reconnectionIntervalMin) {
        this.reconnectionIntervalMin = reconnectionIntervalMin;
    }

    /**
     * @return the secure
     */
    public final boolean isSecure() {
        return secure;
    }

    /**
     * @return the keepAliveIntervalMin
     */
    public final int getKeepAliveIntervalMin() {
        return keepAliveIntervalMin;
    }

    /**
     * @param reconnectionIntervalMax the reconnectionIntervalMax to set
     */
    public final void setReconnectionIntervalMax(int reconnectionIntervalMax) {
        this.reconnectionIntervalMax = reconnectionIntervalMax;
    }

    /**
     * @return the keepAliveIntervalMax
     */
    public final int getKeepAliveIntervalMax() {
        return keepAliveIntervalMax;
    }


}
