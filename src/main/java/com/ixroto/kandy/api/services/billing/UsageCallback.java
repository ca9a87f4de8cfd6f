/*
 * Callback that receives one MessageSummary from onUsageReported.
 */
package com.ixroto.kandy.api.services.billing;

import com.ixroto.kandy.api.services.events.EventHandler;

public abstract class UsageCallback extends EventHandler {
    public abstract void onUsage(MessageSummary usage);
}
