/*
 * Result callback: a string on success, or a MobileError on failure.
 */
package com.ixroto.mobile.core.webrtc;

import com.ixroto.mobile.api.utilities.MobileError;

public interface WebRTCHandler {

    void onSuccess(String map);

    void onFail(MobileError mobileError);
}
