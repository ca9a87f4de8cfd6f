package com.talsatix.chat;

import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager2;
import com.talsatix.session2.ContactContext;

final class GroupChatStateHelper$6 extends com.ixroto.kandy.api.services.e.j {
    final GroupChatStateHelper this$0;

    GroupChatStateHelper$6(GroupChatStateHelper this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void a(boolean endOfEvents) {
        LogManager2.debug("TimelineChatStateHelper.loadEventsHistory().new KandyPullHistoryEventsListner() {...}:onResponseSucceded: endOfEvents=" + endOfEvents);
        // The user id is refreshed on every call, before the listener is told.
        this.this$0.currentUserId = ContactContext.getUserId();
        if (this.this$0.historyListener != null) {
            this.this$0.historyListener.onHistoryLoaded(endOfEvents);
        }
        // Conversations are refreshed even when no historyListener is set.
        KandyApplication.getInstance().getImManager().refreshConversations();
    }

    @Override
    public final void a(int responseCode, String err) {
        // This overload only logs; historyListener is not notified.
        LogManager2.debug("TimelineChatStateHelper.loadEventsHistory().new KandyPullHistoryEventsListner() {...}:onRequestFailed:  responseCode = " + responseCode + " err = " + err);
    }
}
