/*
 * Received through OutgoingCallCreateInterface.callCreated; the establish methods report through
 * establishCallSucceeded or establishCallFailed.
 */
package com.ixroto.mobile.api.services.call;

import java.util.Map;

/**
 * A call this side starts.
 */
public interface OutgoingCallInterface extends CallInterface {
    void establishAudioCall();

    void establishAudioCall(Map<String, String> customSIPHeaders);

    void establishCall(boolean withVideo);

    void establishCall(boolean withVideo, Map<String, String> customSIPHeaders);
}
