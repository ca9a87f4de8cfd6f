/*
 * Bridges the Billing API's a(e) to onUsageReported by wrapping the listener in an anonymous
 * UsageCallback.
 */
package com.ixroto.kandy.api.services.billing;

public interface UsageListener extends com.ixroto.kandy.api.KandySdk.Billing {
    void onUsageReported(UsageCallback cb);

    /** The user's credit. */
    @Override
    default void a(final com.ixroto.kandy.api.services.b.e listener) {
        onUsageReported(new UsageCallback() {
            @Override
            public void onUsage(MessageSummary usage) {
                // The summary goes to the listener unchanged.
                listener.a(usage);
            }

            @Override
            public void handleEvent(int code, String err) {
                // The code and text from handleEvent are forwarded unchanged.
                listener.a(code, err);
            }
        });
    }
}
