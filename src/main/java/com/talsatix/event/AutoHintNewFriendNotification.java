/*
 * Describes a timeline hint about a new friend. Its label, subtitle and title all come from one
 * display name, which is resolved lazily into the inherited buddy field. startAction opens the
 * same profile Intent that getIntent builds. reset clears the superclass state and then asks the
 * settings manager to drop queued events of the auto-hint type. The remaining overrides return
 * fixed resource ids, flags and values.
 */
package com.talsatix.event;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.talsatix.ContactFactory;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.tortanor.ui.BaseKandyActivity;
import com.tortanor.ui.UserProfileActivity;

public final class AutoHintNewFriendNotification extends TimelineEvent {

    @Override
    public final void startAction(@NonNull BaseKandyActivity activity) {
        activity.startActivity(getIntent());
    }

    @Override
    public final CharSequence getLabel() {
        // The name is passed as the only argument to String.format, so a format string with a
        // second placeholder would throw MissingFormatArgumentException.
        return String.format(resources.getString(R.string.notification_new_buddy_text), getDisplayName5());
    }

    @NonNull
    @Override
    public final Intent getIntent() {
        final Intent intent = new Intent(KandyApplication.getInstance().getAppContext(), UserProfileActivity.class);
        // The user id always goes in as a string extra. The native contact id is added only when a
        // device contact maps to this user, and it is parsed to a long, so a non-numeric id throws
        // NumberFormatException.
        intent.putExtra("buddyUserId", getUserId().toString());
        final String contactId = GsmContact.getNativeContactIdForFringUser(getUserId().toString());
        if (contactId != null) {
            intent.putExtra("DeviceContactID", Long.parseLong(contactId));
        }
        return intent;
    }

    @Override
    public final String getSubtitle() {
        return String.format(resources.getString(R.string.notification_auto_hint_buddy_text), getDisplayName5());
    }

    @Override
    public final void reset() {
        super.reset();
        final EventNotifier settingsManager = KandyApplication.getInstance().getSettingsManager();
        if (settingsManager != null) {
            // The filter checks only the event type, so every queued auto-hint event is removed,
            // not just the one for this user. Nothing is removed when the settings manager is
            // null.
            settingsManager.removeMatchingEvents(new EventNotifier.EventFilter() {

                @Override
                public final boolean matches(@NonNull BaseEvent e) {
                    return e.getEventType().equals(EventType.AUTO_HINT_NEW_FRIEND);
                }

            });
        }
    }

    @NonNull
    @Override
    public final String getContactName() {
        return resources.getString(R.string.notification_auto_hint_buddy_ticker);
    }

    @NonNull
    @Override
    public final String getTag() {
        return resources.getString(R.string.notification_auto_hint_buddy_title);
    }

    @Override
    public final String getTitle() {
        return getDisplayName5();
    }

    @NonNull
    @Override
    public final EventType getEventType() {
        return EventType.AUTO_HINT_NEW_FRIEND;
    }

    private String getDisplayName5() {
        // The contact is resolved only on the first call, and later calls reuse the cached buddy.
        // The name comes from the buddy when it has one, and otherwise from the user id.
        if (buddy == null) {
            buddy = ContactFactory.resolveContact(userId, null);
            ((GsmContact)buddy).buildFromUserId(userId);
        }
        return buddy != null && buddy.getName() != null ? buddy.getName() : userId.getName();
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
