package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

/*
 * Stand-in for the Play services security provider installer (installs nothing; the platform provider is used), which no registry serves for this build. Only the members the app calls are
 * present.
 */
public final class ProviderInstaller {
    private ProviderInstaller() {
    }

    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
    }
}
