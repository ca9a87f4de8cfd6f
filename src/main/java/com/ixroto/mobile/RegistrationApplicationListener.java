package com.ixroto.mobile;

import com.ixroto.mobile.api.utilities.MobileError;

/**
 * Told on the main thread about registration and notification state changes and about errors of
 * requests the SDK makes by itself.
 */
public interface RegistrationApplicationListener {
    void registrationStateChanged(RegistrationStates state);

    void notificationStateChanged(NotificationStates state);

    void onInternalError(MobileError error);
}
