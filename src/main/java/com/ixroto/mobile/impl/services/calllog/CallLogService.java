package com.ixroto.mobile.impl.services.calllog;

import com.ixroto.mobile.api.services.calllog.CallLogServiceInterface;

/**
 * The gateway's call-log service; ServiceProvider hands out its one instance.
 */
public class CallLogService implements CallLogServiceInterface {

    private static CallLogService instance;

    private CallLogService() {
    }

    public static synchronized CallLogService getInstance() {
        if (instance == null) {
            instance = new CallLogService();
        }
        return instance;
    }
}
