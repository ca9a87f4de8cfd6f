/*
 * Route for provisioned users. The default intent opens ProvisionedUserPostRegistrationActivity in
 * a new, cleared task, and the fallback intent opens DialerActivity. Each instance keeps its own
 * provision type, set by the constructor or by setProvisionType. isProvisioned and
 * shouldAskSmsOption query KandyApplication.hasReadySimCard() on every call, so their answer
 * follows the SIM state at that moment.
 */
package com.talsatix.launch;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.talsatix.KandyApplication;
import com.tortanor.ui.DialerActivity;
import com.tortanor.ui.register.ProvisionedUserPostRegistrationActivity;

public final class ProvisionLaunchRoute extends BaseLaunchRoute {

    /**
     * Stays DEFAULT for instances made by LaunchRouteFactory until setProvisionType is called.
     */
    private ProvisionType provisionType = ProvisionType.DEFAULT;

    public ProvisionLaunchRoute() {
    }

    public ProvisionLaunchRoute(ProvisionType provisionType) {
        this.provisionType = provisionType;
    }

    @Override public final @NonNull LaunchState getState() {
        return LaunchState.PROVISION;
    }

    @Override @NonNull final Intent getDefaultIntent(Context context) {
        Intent intent = new Intent(context, ProvisionedUserPostRegistrationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override @NonNull final Intent getFallbackIntent(Context context) {
        // No flags are set here: createStartIntent adds NEW_TASK and CLEAR_TASK itself, while the
        // resume path uses the intent as is.
        return new Intent(context, DialerActivity.class);
    }

    @Override public final ProvisionType getProvisionType() {
        return provisionType;
    }

    public final void setProvisionType(ProvisionType provisionType) {
        this.provisionType = provisionType;
    }

    /** A provisioned user with a SIM card ready can choose how SMS are sent. */
    @Override public final boolean shouldAskSmsOption() {
        return isProvisioned();
    }

    @Override public final boolean isProvisioned() {
        return KandyApplication.getInstance().hasReadySimCard();
    }
}
