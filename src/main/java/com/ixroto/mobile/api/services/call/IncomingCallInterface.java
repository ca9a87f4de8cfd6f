/*
 * Answered with acceptCall, rejectCall or ignoreCall, each reporting to the matching
 * succeed/failed pair of CallApplicationListener.
 */
package com.ixroto.mobile.api.services.call;

import java.util.Map;

/**
 * A call the other side started.
 */
public interface IncomingCallInterface extends CallInterface {
    void acceptCall(boolean video);

    void acceptCall(boolean video, Map<String, String> customSIPHeaders);

    void ignoreCall();

    void rejectCall();

    void sendRingingFeedback();

    String getCallerName();

    Map<String, String> getCustomSIPHeaders();

    void setId(String id);
}
