/*
 * Connects the thumbnail upload started by createGroup to the create request. When the cloud
 * upload succeeds, it sends the group-creation POST using the query and group item captured at
 * construction. Upload failures go to the group listener, and upload progress goes only to
 * listeners that also implement CallEventListener.
 */
package com.ixroto.kandy.chat.service;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.MessageStatusInfo;
import com.ixroto.kandy.api.services.events.CallEventListener;
import com.ixroto.kandy.api.services.events.MessageCallback;
import com.ixroto.kandy.api.services.group.GroupMediaItem;
import com.ixroto.kandy.api.services.group.GroupUpdateHandler;
import com.ixroto.kandy.communication.QueryParams;

final class CreateGroupCallback extends MessageCallback {
        final GroupCoreService groupCoreService;
        final GroupUpdateHandler listener;
        final QueryParams params;
        final GroupMediaItem groupParams;

        CreateGroupCallback(GroupCoreService groupCoreService, GroupUpdateHandler listener, QueryParams params, GroupMediaItem groupParams) {
            this.groupCoreService = groupCoreService;
            this.listener = listener;
            this.params = params;
            this.groupParams = groupParams;
        }

        @Override
        public void onResult() {
            KandyLog.logDebug("IKandyGroupCoreService", "IKandyGroupCoreServicecreateGroup():uploadAndCreate():uploadKandyFile():onRequestSucceded()");
            GroupCoreService.sendCreateGroup(params, groupParams, listener);
        }

        @Override
        public void handleEvent(int responseCode, String err) {
            KandyLog.logDebug("IKandyGroupCoreService", "IKandyGroupCoreServicecreateGroup():uploadAndCreate():uploadKandyFile():onRequestFailed(): " + responseCode + " error: " + err);
            if (listener != null) {
                listener.handleEvent(responseCode, err);
            }
        }

        @Override
        public void onMessage(MessageStatusInfo message) {
            KandyLog.logDebug("IKandyGroupCoreService", "IKandyGroupCoreServicecreateGroup():uploadAndCreate():uploadKandyFile():onProgressUpdate: " + message.getProgress());
            // Progress reaches the listener only if it is also a CallEventListener, so a plain
            // GroupUpdateHandler gets no progress updates. The message must be non-null, because
            // its progress is read for the log line above.
            if (listener != null && listener instanceof CallEventListener) {
                ((CallEventListener) listener).handleEvent(message);
            }
        }
    }
