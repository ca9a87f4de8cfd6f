package com.talsatix;

import com.talsatix.event.BaseEvent;
import com.talsatix.event.TimelineEvent;
import com.talsatix.log.LogManager2;
import com.talsatix.ui.eventlog.EventLogHelper;

import java.util.ArrayList;

/**
 * Anonymous class created from Runnable
 */
final class TimelineAdapter$12 implements Runnable {
    final TimelineAdapter this$0;
    final TimelineAdapter.TimelineFilter filter;
    final boolean fromStart;
    final boolean onFilterChanged;

    TimelineAdapter$12(TimelineAdapter timelineAdapter, TimelineAdapter.TimelineFilter timelineFilter, boolean fromStart, boolean onFilterChanged) {
        this.this$0 = timelineAdapter;
        this.filter = timelineFilter;
        this.fromStart = fromStart;
        this.onFilterChanged = onFilterChanged;
    }

    @Override
    public final void run() {
        boolean loadAll;
        long time = -1;
        boolean hasMoreMessagesToFetch = false;
        // Only ALL and CHATS_ONLY use a time boundary. Other filters load everything with time -1.
        if (this.filter == TimelineAdapter.TimelineFilter.ALL || this.filter == TimelineAdapter.TimelineFilter.CHATS_ONLY) {
            if (this.fromStart) {
                // Reloading from the start with more than two items and at least
                // maxLocalMessagesToShow of them takes the third item's timestamp as the boundary
                // and loads with loadAll false.
                if (this$0.timelineItems.size() > 2 && this$0.timelineItems.size() >= this$0.maxLocalMessagesToShow) {
                    this$0.lastDateDisplayed = ((BaseEvent) this$0.timelineItems.get(2)).getTimestamp().getTime();
                    time = this$0.lastDateDisplayed;
                    loadAll = false;
                } else {
                    loadAll = true;
                }
            } else {
                // A later page reuses the last boundary but loads with loadAll true.
                time = this$0.lastDateDisplayed;
                loadAll = true;
            }
        } else {
            loadAll = true;
        }
        LogManager2.logger.debug("TimeLineAdapter.reloadMessages() EventLogHelper.getEvents:  userId: " + this$0.session.getUserId()
                + " didIn: " + this$0.session.getDidIn());
        ArrayList<BaseEvent> items = EventLogHelper.getEvents(null, this$0.visibleEventTypes, false, time, false, this$0.session.getUserId(), loadAll, this$0.session.getDidIn());
        TimelineAdapter.access$5000(items);

        // Checked against the first item's timestamp. An empty list, or a first item without a
        // timestamp, leaves hasMoreMessagesToFetch false.
        if (!items.isEmpty() && items.get(0).getTimestamp() != null) {
            hasMoreMessagesToFetch = this$0.database.hasMoreEvents(this$0.visibleEventTypes, this$0.session.getUserId(),
                    items.get(0).getTimestamp().getTime());
        }
        if (hasMoreMessagesToFetch && this$0.timelineFragment != null) {
            this$0.timelineFragment.setHasMoreMessages(false);
        }

        // Date headers are added before posting, so the main-thread step receives the final list.
        final ArrayList<BaseEvent> arrayList = TimelineEvent.addDateHeaders(items, true);
        this$0.mainHandler.post(new TimelineAdapter$12$1(this, arrayList));
    }
}
