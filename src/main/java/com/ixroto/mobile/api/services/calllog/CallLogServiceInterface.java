package com.ixroto.mobile.api.services.calllog;

import com.ixroto.mobile.NotificationProcessCallback;

/**
 * The user's call history kept by the gateway.
 */
public interface CallLogServiceInterface {
    void retrieveCallLogs(NotificationProcessCallback callback);
}
