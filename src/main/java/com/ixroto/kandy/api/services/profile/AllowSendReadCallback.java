/*
 * A listener interface that is called with a parsed allow-send-read profile event.
 */
package com.ixroto.kandy.api.services.profile;

public interface AllowSendReadCallback {
    void onAllowSendReadReceived(AllowSendReadProfileParams event);
}
