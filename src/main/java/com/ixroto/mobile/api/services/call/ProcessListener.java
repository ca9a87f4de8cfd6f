package com.ixroto.mobile.api.services.call;

import com.ixroto.mobile.api.utilities.MobileError;

/**
 * Result of a request that returns no data.
 */
public interface ProcessListener {
    void onSuccess();

    void onFailed(MobileError error);
}
