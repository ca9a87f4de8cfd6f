package com.ixroto.kandy.api.services.billing;

public interface UsageListener {
    /**
     * The result is delivered to the UsageCallback, not returned.
     */
    void onUsageReported(UsageCallback cb);
}
