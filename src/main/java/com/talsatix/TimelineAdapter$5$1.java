package com.talsatix;

import com.talsatix.chat.ChatMessageItem;
import com.talsatix.contacts.db.phones.EventsTable;

final class TimelineAdapter$5$1 implements Runnable {
    final TimelineAdapter$5 this$1;
    final ChatMessageItem content;

    TimelineAdapter$5$1(TimelineAdapter$5 this0,
                        ChatMessageItem chatMessageItem) {
        this.this$1 = this0;
        this.content = chatMessageItem;
    }

    @Override
    public final void run() {
        // The table is fetched lazily on first use and then kept on the adapter.
        if (this$1.this$0.database == null) {
            this$1.this$0.database = (EventsTable) KandyApplication
                    .getInstance().getDataBase().getTable(EventsTable.eventsTable);
        }
        // Replaces the stored message JSON for this uuid so the new thumbNailUri persists.
        this$1.this$0.database.updateCachedMessage(this.content.uuid.toString(),
                this.content.toJsonString());
    }
}
