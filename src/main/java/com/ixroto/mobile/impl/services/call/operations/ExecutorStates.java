package com.ixroto.mobile.impl.services.call.operations;

/**
 * Stage the operation executor is in with its active operation.
 */
public enum ExecutorStates {
    IDLE,
    EXECUTING_OPERATION,
    CREATING_OFFER,
    SETTING_REMOTE_OFFER,
    SENDING_REST,
    WAITING_RESPOND_CALL_UPDATE,
    SETTING_ANSWER,
    PROCESSING_ROLLBACK
}
