/*
 * Describes a timeline notice that a friend was added. Every text is built from one display name,
 * taken from the buddy when it has a name and otherwise from the raw data string. getBuddy first
 * asks the superclass and then falls back to a lookup by data on the app's connection. getIntent
 * opens the home screen, reset also removes this user's queued friend-added events, and
 * startAction does nothing.
 */
package com.talsatix.event;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.talsatix.Buddy;
import com.talsatix.ContactManager;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.tortanor.ui.BaseKandyActivity;

public final class NewFriendNotification extends TimelineEvent {

    @Override
    public final CharSequence getLabel() {
        return String.format(resources.getString(R.string.notification_new_buddy_text), getDisplayName4());
    }

    @NonNull
    @Override
    public final Intent getIntent() {
        final Intent intent = new Intent(KandyApplication.getInstance().getAppContext(), BaseKandyActivity.getHomeScreenActivity());
        // CLEAR_TOP brings an existing home screen instance to the front and finishes the
        // activities above it, instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public final void reset() {
        super.reset();
        final EventNotifier settingsManager = KandyApplication.getInstance().getSettingsManager();
        if (settingsManager != null) {
            settingsManager.removeMatchingEvents(new EventNotifier.EventFilter() {

                @Override
                public final boolean matches(BaseEvent event) {
                    // Unlike the auto-hint reset, this filter also compares the user id, so
                    // friend-added events for other users stay queued.
                    return event.getEventType().equals(EventType.FRIEND_WAS_ADDED)
                            && event.getUserId().equals(userId);
                }

            });
        }
    }

    @Override
    public final String getSubtitle() {
        // The subtitle uses the same format string and name as getLabel, so the two always read
        // the same.
        return String.format(resources.getString(R.string.notification_new_buddy_text), getDisplayName4());
    }

    @Override
    public final String getContactName() {
        return String.format(resources.getString(R.string.notification_new_buddy_ticker), getDisplayName4());
    }

    @Override
    public final String getTag() {
        // The tag and contact name likewise share the ticker format, so they always match.
        return String.format(resources.getString(R.string.notification_new_buddy_ticker), getDisplayName4());
    }

    @Override
    public final String getTitle() {
        return getDisplayName4();
    }

    @Override
    public final Buddy getBuddy() {
        final Buddy buddyFromInternal = super.getBuddy();
        if (buddyFromInternal != null) {
            return buddyFromInternal;
        } else {
            final ContactManager csdkManager = KandyApplication.getInstance().getCommConnection();
            // When there is no connection, the method returns the null it already holds, so
            // callers must expect a null buddy.
            return csdkManager != null ? csdkManager.getBuddy(data) : buddyFromInternal;
        }
    }

    @NonNull
    @Override
    public final EventType getEventType() {
        return EventType.FRIEND_WAS_ADDED;
    }

    /**
     * To Get the display name for the event.
     *
     * @return DisplayName
     */
    private String getDisplayName4() {
        final Buddy buddy = getBuddy();
        // Falls back to the raw data string when there is no buddy, or the buddy has no name.
        return buddy == null || buddy.getName() == null ? data : buddy.getName();
    }

    @Override
    public final void startAction(BaseKandyActivity activity) {

    }

    @Override
    public final boolean isIncoming() {
        return true;
    }

    @Override
    public final int getIconRes() {
        return R.drawable.history_new_friend;
    }

    @Override
    public final int getColorRes() {
        return R.drawable.ic_stat_notify_add;
    }

    @Override
    public final int getLayoutRes() {
        return 10;
    }

    @Override
    public final int getTitleRes() {
        return -1;
    }

    @Override
    public final int getLayoutRes2() {
        return -1;
    }

    @Override
    public final int getSubtitleRes() {
        return 1;
    }

}
