/*
 * Type and call ID feed the synchronizer's duplicate tracking; execute sends the request and
 * reports to the given listener.
 */
package com.talsatix.call.action;

import android.support.annotation.NonNull;

import com.ixroto.kandy.api.services.calls.CallOperationListener;

public interface CallAction {

    @NonNull
    ActionType getActionType();

    void execute(CallOperationListener callback);

    String getCallId();
}
