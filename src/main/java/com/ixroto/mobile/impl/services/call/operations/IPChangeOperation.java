package com.ixroto.mobile.impl.services.call.operations;

import com.ixroto.mobile.impl.services.call.Call;

/**
 * Restarts ICE after the device's network address changed, so media finds the new path.
 */
public class IPChangeOperation extends CallUpdateOperation {

    public IPChangeOperation(Call call) {
        super(call, true);
        operationDescription = "IP Change Operation";
        operationID = "IPChange";
        TAG = "IPChangeOperation";
    }
}
