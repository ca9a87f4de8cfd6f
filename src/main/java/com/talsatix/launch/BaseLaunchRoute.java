/*
 * Gives every launch route the same entry logic. The start and resume intents open LegalScreen
 * while LegalScreen.isShowTermsAfterValidation() is true; otherwise they come from the subclass's
 * getDefaultIntent and getFallbackIntent. The home-screen and post-registration intents reuse
 * resume and start, so they pass the same check, while createIntent and createStartIntent go
 * straight to the subclass intents.
 */
package com.talsatix.launch;

import android.content.Context;
import android.content.Intent;

import com.tortanor.ui.LegalScreen;

public abstract class BaseLaunchRoute implements LaunchRoute {

    @Override public final Intent getStartIntent(Context context) {
        Intent intent;
        if (LegalScreen.isShowTermsAfterValidation()) {
            intent = new Intent(context, LegalScreen.class);
        } else {
            intent = getDefaultIntent(context);
        }
        return intent;
    }

    @Override
    public final Intent getResumeIntent(Context context) {
        Intent intent;
        if (LegalScreen.isShowTermsAfterValidation()) {
            intent = new Intent(context, LegalScreen.class);
        } else {
            intent = getFallbackIntent(context);
        }
        return intent;
    }

    @Override
    public final Intent getHomeScreenIntent(Context context) {
        return getResumeIntent(context);
    }

    @Override
    public final Intent getPostRegistrationIntent(Context context) {
        return getStartIntent(context);
    }

    @Override
    public final Intent createIntent(Context context) {
        return getDefaultIntent(context);
    }

    @Override
    public final Intent createStartIntent(Context context) {
        Intent intent = getFallbackIntent(context);
        // NEW_TASK with CLEAR_TASK makes the fallback activity the root of a fresh task, so Back
        // does not return to screens opened before it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    public boolean shouldAskSmsOption() {
        return false;
    }

    abstract Intent getDefaultIntent(Context context);

    abstract Intent getFallbackIntent(Context context);
}
