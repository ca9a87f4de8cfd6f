/*
 * Records that voice mail is waiting, with a count supplied by the caller. It is stored through
 * BaseEvent like other events. Every display hook returns null or 0 and startAction does nothing,
 * so this event gives the timeline and notifications no text, icon, layout or Intent of its own.
 */
package com.talsatix.event;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.contacts.db.phones.EventsTable;
import com.tortanor.ui.BaseKandyActivity;

public final class WaitingVoiceMailEvent extends BaseEvent {

    /**
     * This defaults to 0 until setVoiceMailCount is called.
     */
    private int voiceMailCount;

    public final void setVoiceMailCount(int voiceMailCount) {
        this.voiceMailCount = voiceMailCount;
    }

    @NonNull
    @Override
    public final EventType getEventType() {
        return EventType.WAITING_VOICE_MAIL;
    }

    @Override
    public final long store(@NonNull EventsTable database) {
        // To store this event to Data base.
        return super.store(database);
    }

    @Override
    public final void startAction(BaseKandyActivity activity) {

        // Nothing to do for this event.
    }

    @Override
    public final boolean isIncoming() {
        return true;
    }

    @Override
    public final int getIconRes() {
        // The 0 returned here, and by getColorRes and getLayoutRes, means no resource, since
        // Android never assigns 0 as a resource id.
        return 0;
    }

    @Nullable
    @Override
    public final String getTitle() {
        return null;
    }

    @Nullable
    @Override
    public final CharSequence getLabel() {
        return null;
    }

    @Override
    public final int getColorRes() {
        return 0;
    }

    @Nullable
    @Override
    public final String getSubtitle() {
        return null;
    }

    @Nullable
    @Override
    public final String getContactName() {
        return null;
    }

    @Nullable
    @Override
    public final String getTag() {
        return null;
    }

    @Nullable
    @Override
    public final Intent getIntent() {
        return null;
    }

    @Override
    public final int getLayoutRes() {
        return 0;
    }

}
