/*
 * Contract for crash reporting: an enablement check and a registration step that may reject its
 * configuration.
 */
package com.talsatix.appcenter;

import android.app.Application;

/**
 * Crash center manager
 *
 */

public interface CrashCenterManager {

    boolean isEnabled();
    void register(Application application) throws IllegalArgumentException;
}
