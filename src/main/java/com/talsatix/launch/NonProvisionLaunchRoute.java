/*
 * Route for the NON_PROVISION state. The default intent opens
 * NonProvisionedUserPostRegistrationActivity in a new, cleared task, and the fallback intent opens
 * the home-screen activity from BaseKandyActivity. It reports ProvisionType.DEFAULT, is never
 * provisioned and inherits false for shouldAskSmsOption.
 */
package com.talsatix.launch;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.tortanor.ui.BaseKandyActivity;
import com.tortanor.ui.register.NonProvisionedUserPostRegistrationActivity;

public final class NonProvisionLaunchRoute extends BaseLaunchRoute {

    @Override public final @NonNull LaunchState getState() {
        return LaunchState.NON_PROVISION;
    }

    @Override @NonNull final Intent getDefaultIntent(Context context) {
        Intent intent = new Intent(context, NonProvisionedUserPostRegistrationActivity.class);
        // Clearing the task means Back from the post-registration screen cannot return to earlier
        // activities.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override @NonNull final Intent getFallbackIntent(Context context) {
        return new Intent(context, BaseKandyActivity.getHomeScreenActivity());
    }

    @Override public final @NonNull ProvisionType getProvisionType() {
        return ProvisionType.DEFAULT;
    }

    @Override public final boolean isProvisioned() {
        return false;
    }
}
