/*
 * Callback contract with one method that receives a UsageCallback.
 */
package com.ixroto.kandy.listener.callback;

import com.ixroto.kandy.api.services.billing.UsageCallback;

public interface ResultCallback
{
    void onResult(UsageCallback usageCallback);
}
