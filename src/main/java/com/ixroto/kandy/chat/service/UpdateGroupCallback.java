/*
 * Continues an icon update after the thumbnail upload. On upload success it sends the group PUT
 * with the group id, query and media item captured by updateGroupIcon. On failure it forwards the
 * code and message to the group listener. On progress it passes the status to listeners that also
 * implement CallEventListener.
 */
package com.ixroto.kandy.chat.service;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.chats.MessageStatusInfo;
import com.ixroto.kandy.api.services.events.CallEventListener;
import com.ixroto.kandy.api.services.events.MessageCallback;
import com.ixroto.kandy.api.services.group.GroupMediaItem;
import com.ixroto.kandy.api.services.group.GroupUpdateHandler;
import com.ixroto.kandy.communication.QueryParams;

final class UpdateGroupCallback extends MessageCallback {
        final GroupCoreService groupCoreService;
        final GroupUpdateHandler listener;
        final UserUri groupId;
        final QueryParams params;
        final GroupMediaItem groupMediaItem;

        UpdateGroupCallback(GroupCoreService groupCoreService, GroupUpdateHandler listener, UserUri groupId, QueryParams params, GroupMediaItem groupMediaItem) {
            this.groupCoreService = groupCoreService;
            this.listener = listener;
            this.groupId = groupId;
            this.params = params;
            this.groupMediaItem = groupMediaItem;
        }

        @Override
        public void onResult() {
            KandyLog.logDebug("IKandyGroupCoreService", "IKandyGroupCoreService:updateGroup():uploadKandyFile():onRequestSucceded() - upload file succeeded");
            GroupCoreService.sendUpdateGroup(groupId, params, groupMediaItem, listener);
        }

        @Override
        public void handleEvent(int responseCode, String err) {
            // A null listener silently drops the failure, and no update request is sent after a
            // failed upload.
            KandyLog.logDebug("IKandyGroupCoreService", "IKandyGroupCoreService:updateGroup():uploadKandyFile():onRequestFailed(): " + responseCode + " error: " + err);
            if (listener != null) {
                listener.handleEvent(responseCode, err);
            }
        }

        @Override
        public void onMessage(MessageStatusInfo message) {
            if (listener != null && listener instanceof CallEventListener) {
                ((CallEventListener) listener).handleEvent(message);
            }
            KandyLog.logDebug("IKandyGroupCoreService", "IKandyGroupCoreService:updateGroup():uploadKandyFile():onProgressUpdate: " + message.getProgress());
        }
    }
