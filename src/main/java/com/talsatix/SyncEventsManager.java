package com.talsatix;

import android.support.annotation.NonNull;

import com.ixroto.kandy.api.services.calls.UserAddress;
import com.ixroto.kandy.api.services.events2.ConversationsPullCallback;
import com.ixroto.kandy.api.services.events2.ConversationPullCallback;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;

/**
 * Manages pulling of events and conversations through the SDK
 */

public final class SyncEventsManager implements SyncEvents {
    /**
     * Created lazily; getInstance is synchronized, so only one instance is ever made.
     */
    private static SyncEvents instance = null;
    /**
     * Stays 0 until setSyncTime is called, so pullAllConversations then passes 0.
     */
    private long syncTime = 0;

    public static synchronized SyncEvents getInstance() {
        if (instance == null) {
            instance = new SyncEventsManager();
        }

        return instance;
    }

    @Override
    public final void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    /**
     * Pulls all conversations since the stored sync time
     */
    @Override
    public final void pullAllConversations(ConversationsPullCallback compHandler) {
        LogManager.logger.debug("SyncEventsManager:pullAllConversationsWithLastMessage : time : " + syncTime);
        com.ixroto.kandy.api.KandySdk.getServices().getHistory().a(syncTime, compHandler);
    }


    /**
     * Get conversation since the given time.
     *
     * @param userId      the user id
     * @param timeStampMs the time stamp ms
     * @param compHandler the comp handler
     */
    @Override
    public final void pullConversationSince(@NonNull UserId userId, long timeStampMs, ConversationPullCallback compHandler) {
        // The message count is read from feature config on every call.
        int numberOfMessages = FeatureConfig.getInt("number_of_recordes_in_get_conversation");
        UserAddress kandyRecord = UserIdConverter.toKandyRecord(userId);
        com.ixroto.kandy.api.KandySdk.getServices().getHistory().a(kandyRecord, numberOfMessages, timeStampMs, compHandler);

    }

    /**
     * Get conversation.
     *
     * @param userId      the user id
     * @param compHandler the comp handler
     */
    @Override
    public final void pullConversation(@NonNull UserId userId, ConversationPullCallback compHandler) {
        // Passes the current time as the timestamp, so the pull is bounded by the moment of the
        // call.
        pullConversationSince(userId, System.currentTimeMillis(), compHandler);
    }

    /**
     * Pulls the conversation's events before the time; done runs once the pull ended, whether it
     * succeeded or failed.
     */
    @Override
    public final void syncEvents(@NonNull UserId userId, long timeMillis, final Runnable done) {
        pullConversationSince(userId, timeMillis, new ConversationPullCallback() {
            @Override
            public final void a(boolean hasMoreMessagesToFetch) {
                LogManager.logger.debug("SyncEventsManager:syncEvents onResponseSucceded: hasMoreMessagesToFetch = " + hasMoreMessagesToFetch);
                done.run();
            }

            @Override
            public final void a(int responseCode, String reason) {
                LogManager.logger.debug("SyncEventsManager:syncEvents onRequestFailed: responseCode = " + responseCode + " err = " + reason);
                done.run();
            }
        });
    }
}
