package com.talsatix.comm;

import android.os.Bundle;

/**
 * Contracts of the call service's requests that the app answers itself.
 */
public final class CallService {

    private CallService() {
    }

    /** Answer to the check whether a dialed number is hinted (known to the service). */
    public interface CheckNumberHintedCallback {

        void onNumberHintedError(String message, Bundle data);

        void onNumberHintedSuccess(boolean isHintedNumber);
    }
}
