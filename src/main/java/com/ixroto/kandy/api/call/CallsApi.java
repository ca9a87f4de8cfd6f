package com.ixroto.kandy.api.call;

/** The provisioning calls as the core hands them out. */
public interface CallsApi extends CallService2 {
}
