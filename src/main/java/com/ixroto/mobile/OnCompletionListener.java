package com.ixroto.mobile;

import com.ixroto.mobile.api.utilities.MobileError;

/**
 * Result of a registration or unregistration.
 */
public interface OnCompletionListener {
    void onSuccess();

    void onFail(MobileError error);
}
