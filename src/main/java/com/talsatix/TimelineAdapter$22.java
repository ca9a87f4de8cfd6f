package com.talsatix;

import com.ixroto.kandy.api.services.conference.ah;
import com.ixroto.kandy.api.services.conference.c;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.ChatInviteEvent;
import com.talsatix.log.LogManager2;

/**
 * Callback for the invite-by-call details request
 */
final class TimelineAdapter$22 extends ah {
    final TimelineAdapter adapter;
    final BaseEvent event;

    TimelineAdapter$22(TimelineAdapter timelineAdapter, BaseEvent event) {
        this.adapter = timelineAdapter;
        this.event = event;
    }

    /**
     * Success only logs. The stored invite status is left unchanged.
     */
    @Override
    public final void a(c details) {
        LogManager2.logger.debug("TimeLineAdapter:checkInviteByCallEvents  onRequestSuceeded");
    }

    @Override
    public final void a(int responseCode, String errorMessage) {
        LogManager2.logger.debug("TimeLineAdapter:checkInviteByCallEvents  onRequestFailed err: " + errorMessage + " responseCode: " + responseCode);
        // Only these two codes mark the invite EXPIRED in the events table. The list is then
        // refreshed on the recent activity's UI thread, since adapters must change there.
        if (responseCode == 14002 || responseCode == 14004) {
            ((EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable)).updateInviteStatus(this.event.getUuid(), ChatInviteEvent.ValidityState.EXPIRED.toInt());
            KandyApplication.getInstance().getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    TimelineAdapter$22.this.adapter.notifyDataSetChanged();
                }
            });
        }
    }
}
