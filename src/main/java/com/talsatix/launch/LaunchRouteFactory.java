/*
 * Builds a fresh LaunchRoute for a LaunchState on each call. ProvisionLaunchRoute uses its
 * no-argument constructor, so its provision type starts as DEFAULT.
 */
package com.talsatix.launch;

import android.support.annotation.NonNull;

public final class LaunchRouteFactory {

    public static @NonNull LaunchRoute create(@NonNull LaunchState state) {
        switch (state) {
            case DEFAULT: {
                return new DefaultLaunchRoute();
            }
            case PROVISION: {
                return new ProvisionLaunchRoute();
            }
            case NON_PROVISION: {
                return new NonProvisionLaunchRoute();
            }
        }

        // Fallback for any state without a case.
        return new DefaultLaunchRoute();
    }
}
