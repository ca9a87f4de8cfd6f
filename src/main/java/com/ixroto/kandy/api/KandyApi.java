package com.ixroto.kandy.api;

/** The SDK's global settings as the core hands them out. */
public interface KandyApi extends SdkSettings, KandySdk.Settings {
    boolean isCertificatePinningEnabled();

    /** The diagnostic report. */
    @Override
    default String a() {
        return getApiKey();
    }

    /** Power saver: the websocket stays off. */
    @Override
    default void a(boolean disableWebSocket) {
        setAutoReconnect(disableWebSocket);
    }

    /** The API host. */
    @Override
    default void a(String hostUrl) {
        setApiKey(hostUrl);
    }

    /** WebRTC trace logging. */
    @Override
    default boolean c() {
        return isSecure();
    }

    @Override
    default void c(boolean webRtcLogs) {
        setSecure(webRtcLogs);
    }

    /** Media on hold off. */
    @Override
    default void e() {
        reset();
    }

    /** The access token goes in a header. */
    @Override
    default void f(boolean credentialsInHeader) {
        setNotify(credentialsInHeader);
    }
}
