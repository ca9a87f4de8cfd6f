/*
 * Plain Android Handler that delivers messages on the given Looper.
 */
package com.talsatix;

import android.os.Handler;
import android.os.Looper;

public final class LooperHandler extends Handler {
    public LooperHandler(Looper looper) {
        super(looper);
    }
}
