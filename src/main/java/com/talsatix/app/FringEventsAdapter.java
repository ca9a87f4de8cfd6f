/*
 * Adds a one-time cleanup to restoreEvents that deletes stored events of four event types before
 * the inherited restore runs. A start-preferences flag records that the cleanup succeeded. The
 * method is synchronized, so concurrent calls on one adapter run one at a time.
 */
package com.talsatix.app;

import android.content.SharedPreferences;

import com.talsatix.KandyApplication;
import com.talsatix.event.EventNotifier;
import com.talsatix.event.EventType;
import com.talsatix.log.LogManager;

public final class FringEventsAdapter extends EventNotifier {
    @Override
    public final synchronized void restoreEvents() {
        LogManager.logger.verbose("FringEventsAdapter:restoreEvents");
        SharedPreferences preferences = KandyApplication.getInstance().getStartPreferences();
        // Tests whether the key exists, not its value. The flag is written only after all four
        // deletes succeed; if any throws, the error is logged, the flag stays absent and the
        // deletes repeat on the next call.
        if (!preferences.contains("cleared_playground_events")) {
            try {
                int deleteEvents = getEventStore().deleteById("type = " + EventType.NEW_PARTICIPANT_IN_ROOM.toInt());
                LogManager.logger.verbose("EventsAdapter:restoreEvents " + deleteEvents + " NEW_PARTICIPANT_IN_ROOM events deleted.");
                deleteEvents = getEventStore().deleteById("type = " + EventType.MISSED_VIDEO_ROOM_CALL.toInt());
                LogManager.logger.verbose("EventsAdapter:restoreEvents " + deleteEvents + " MISSED_VIDEO_ROOM_CALL events deleted.");
                deleteEvents = getEventStore().deleteById("type = " + EventType.VIDEO_ROOM_STATUS.toInt());
                LogManager.logger.verbose("EventsAdapter:restoreEvents " + deleteEvents + " VIDEO_ROOM_STATUS events deleted.");
                deleteEvents = getEventStore().deleteById("type = " + EventType.VIDEO_ROOM_CALL.toInt());
                LogManager.logger.verbose("EventsAdapter:restoreEvents " + deleteEvents + " VIDEO_ROOM_CALL events deleted.");
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("cleared_playground_events", true);
                editor.commit();
            } catch (Exception e) {
                LogManager.logger.error("EventsAdapter:restoreEvents Error deleting old rooms events " + e.toString());
            }
        }
        // Runs on every call, after the cleanup, whether the cleanup ran, was skipped or failed.
        super.restoreEvents();
    }
}
