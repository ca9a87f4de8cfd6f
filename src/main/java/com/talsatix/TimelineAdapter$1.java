package com.talsatix;

import com.ixroto.kandy.api.services.events2.j;
import com.talsatix.log.LogManager2;

/**
 * Anonymous class created from KandyPendingEventsListner
 */
final class TimelineAdapter$1 extends j {
    final TimelineAdapter this$0;
    final boolean notifyOnSuccess = false;

    TimelineAdapter$1(TimelineAdapter timelineAdapter) {
        this$0 = timelineAdapter;
    }

    /**
     * Called on success. The status tells the fragment whether older messages remain.
     */
    @Override
    public final void a(boolean status) {
        LogManager2.logger.debug("TimeLineAdapter.loadMoreMessagesAndNotifyIfNeeded(...).new KandyPendingEventsListner() {...}:onResponseSucceded:  hasMoreMessagesToFetch = " + status);

        // Nothing is updated once timelineFragment is null.
        if (this$0.timelineFragment != null) {
            this$0.timelineFragment.setHasMoreMessages(status);
            if (this.notifyOnSuccess) {
                this$0.notifyAdapterChanged();
            }
        }
    }

    @Override
    public final void a(int responseCode, String reason) {
        LogManager2.logger.debug("TimeLineAdapter.loadMoreMessagesAndNotifyIfNeeded(...).new KandyPendingEventsListner() {...}:onRequestFailed:  responseCode = " + responseCode + " err = " + reason);
        if (this$0.timelineFragment != null) {
            this$0.timelineFragment.setHasMoreMessages(false);
        }
    }
}
