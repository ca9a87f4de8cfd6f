/*
 * Describes the ongoing running notification. It always reports itself as notified and active, and
 * its ticker, tag and subtitle come straight from string resources. Its Intent reopens the splash
 * screen. It returns no title or label, and startAction does nothing.
 */
package com.talsatix.event;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.tortanor.ui.BaseKandyActivity;
import com.tortanor.ui.SplashActivity;

public final class FringRunningNotification extends BaseEvent {

    @NonNull
    @Override
    public final Intent getIntent() {
        final Intent intent = new Intent(KandyApplication.getInstance().getAppContext(), SplashActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing splash instance in the task is brought forward
        // and the activities above it are finished, instead of another copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @NonNull
    @Override
    public final EventType getEventType() {
        return EventType.FRING_RUNNING;
    }

    @Override
    public final boolean isNotified() {
        return true;
    }

    @NonNull
    @Override
    public final String getSubtitle() {
        return resources.getString(R.string.notification_running_text);
    }

    @NonNull
    @Override
    public final String getContactName() {
        return resources.getString(R.string.notification_running_ticker);
    }

    @NonNull
    @Override
    public final String getTag() {
        return resources.getString(R.string.notification_running_title);
    }

    @Override
    public final void startAction(BaseKandyActivity activity) {

    }

    @Override
    public final boolean isIncoming() {
        return false;
    }

    @Override
    public final int getIconRes() {
        return R.drawable.online_32;
    }

    @Nullable
    @Override
    public final String getTitle() {
        // The title and label are both null, so callers that display them have to handle null.
        return null;
    }

    @Nullable
    @Override
    public final CharSequence getLabel() {
        return null;
    }

    @Override
    public final int getColorRes() {
        return R.drawable.ic_stat_notify_fring;
    }

    @Override
    public final boolean isActive() {
        return true;
    }

    @Override
    public final int getLayoutRes() {
        return 1;
    }

}
