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
    private int interval;
    private int maxRetries;
    private int timeout;
    private int retries;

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
     * @param timeout the timeout to set
     */
    public final void setTimeout(int timeout) {
        this.timeout = timeout;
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
     * @param retries the retries to set
     */
    public final void setRetries(int retries) {
        this.retries = retries;
    }

    /**
     * @param maxRetries the maxRetries to set
     */
    public final void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    /**
     * @return the secure
     */
    public final boolean isSecure() {
        return secure;
    }

    /**
     * @return the timeout
     */
    public final int getTimeout() {
        return timeout;
    }

    /**
     * @param interval the interval to set
     */
    public final void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * @return the retries
     */
    public final int getRetries() {
        return retries;
    }


}
