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

    /** Where the app opens once the user is validated (on later starts). */
    Intent getHomeScreenIntent(Context context);

    /** The screen right after validation. */
    Intent getPostRegistrationIntent(Context context);

    /** The post-registration screen itself, e.g. after the terms were accepted. */
    Intent createIntent(Context context);

    /** Where the post-registration screen leads when it is done. */
    Intent createStartIntent(Context context);

    /** Whether the post-registration screen asks how to send SMS. */
    boolean shouldAskSmsOption();
}
