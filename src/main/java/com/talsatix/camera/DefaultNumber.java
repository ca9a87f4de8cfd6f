/*
 * Fallback number kind: it reports the DEFAULT number type and completes any given callback at
 * once, synchronously, after logging.
 */
package com.talsatix.camera;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.log.LogManager;

public class DefaultNumber extends BaseNumber {

    private final static String TAG = "h";

    public DefaultNumber(String number) {
        super(number);
    }

    @Override
    public final void setCallback(@Nullable DialPlanFactory.DialCallback callback) {
        LogManager.logger.b(TAG + ":call");
        // A null callback is allowed; the call then only logs.
        if (callback != null) {
            callback.onComplete();
        }
    }

    @Override
    public final @NonNull
    DialPlanFactory.NumberType getCallback() {
        return DialPlanFactory.NumberType.DEFAULT;
    }
}
