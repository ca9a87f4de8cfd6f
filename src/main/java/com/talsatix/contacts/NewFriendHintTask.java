/*
 * Runs on a background thread and removes every queued AUTO_HINT_NEW_FRIEND event from the
 * notifier the application returns as its settings manager. The task does not read its parameters,
 * does nothing when there is no manager, and always returns null.
 */
package com.talsatix.contacts;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.EventNotifier;
import com.talsatix.event.EventType;

public final class NewFriendHintTask extends AsyncTask {
    @Nullable
    @Override
    protected final Object doInBackground(Object[] params) {
        EventNotifier manager = KandyApplication.getInstance()
                .getSettingsManager();
        if (null != manager) {
            manager.removeMatchingEvents(new EventNotifier.EventFilter() {
                @Override
                public final boolean matches(@NonNull BaseEvent event) {
                    return event.getEventType() == EventType.AUTO_HINT_NEW_FRIEND;
                }
            });
        }
        return null;
    }
}
