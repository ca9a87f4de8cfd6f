/*
 * Missed conference call built on MissedVideoCallEvent, so it inherits the VIDEO call type,
 * title-based tag, red colors and video sort order string. It replaces the label, subtitle, ticker
 * text, icon and subtitle drawable, and always counts as a valid user.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;

import com.talsatix.R;

public final class MissedConferenceCallEvent extends MissedVideoCallEvent {

    @Override
    @NonNull
    public final EventType getEventType() {
        return EventType.MISSED_CONFERENCE_CALL;
    }

    @Override
    @NonNull
    public final CharSequence getLabel() {
        return resources.getString(R.string.event_missed_conference_text);
    }

    @Override
    public final String getSubtitle() {
        // Fills the conference format string with getTitle().
        return String.format(resources.getString(R.string.notification_missed_conference_text), getTitle());
    }

    @Override
    @NonNull
    public final String getContactName() {
        return resources.getString(R.string.notification_missed_conference_ticker);
    }

    @Override
    public final boolean isValidUser() {
        return true;
    }

    @Override
    public final int getIconRes() {
        return R.drawable.history_missing_group;
    }

    @Override
    public final int getSubtitleRes() {
        return R.drawable.storyline_misscall_selector;
    }
}
