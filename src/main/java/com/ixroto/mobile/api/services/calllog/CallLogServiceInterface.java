package com.ixroto.mobile.api.services.calllog;

/**
 * The user's call history kept by the gateway.
 */
public interface CallLogServiceInterface {
}
