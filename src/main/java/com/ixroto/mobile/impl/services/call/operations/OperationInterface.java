package com.ixroto.mobile.impl.services.call.operations;

import com.ixroto.mobile.api.utilities.MobileError;

/**
 * Reports the end of one step (WebRTC work, REST request or rollback) of a call operation.
 */
public interface OperationInterface {
    void onFinish();

    void onFail(MobileError error);
}
