/*
 * Route for the DEFAULT launch state. Its default and fallback intents both open the
 * BaseKandyActivity.getHomeScreenActivity() activity with no extra flags. It reports
 * ProvisionType.DEFAULT and is never provisioned.
 */
package com.talsatix.launch;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.tortanor.ui.BaseKandyActivity;

public final class DefaultLaunchRoute extends BaseLaunchRoute {

    @Override public final @NonNull LaunchState getState() {
        return LaunchState.DEFAULT;
    }

    @Override @NonNull final Intent getDefaultIntent(Context context) {
        return new Intent(context, BaseKandyActivity.getHomeScreenActivity());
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
