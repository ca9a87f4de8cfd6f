// Stand-in for Google Play services' ProviderInstaller (play-services-basement): not on Maven
// Central. Without Play services there is no provider to install, so it reports that they are
// missing (code 1, SERVICE_MISSING) and the platform's security provider stays in use.
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public final class ProviderInstaller {
    private ProviderInstaller() {
    }

    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
        throw new GooglePlayServicesNotAvailableException(1);
    }
}
