package com.talsatix.launch;

import android.content.Context;
import android.content.Intent;

/**
 * LaunchRouteFactory maps each LaunchState to one implementation of this interface.
 */
public interface LaunchRoute {

    /** @return intent of the activity to open on a fresh start. */
    Intent getStartIntent(Context context);
    /** @return intent of the activity to return to after the start intent. */
    Intent getResumeIntent(Context context);

    LaunchState getState();

    ProvisionType getProvisionType();

    boolean isProvisioned();
}
