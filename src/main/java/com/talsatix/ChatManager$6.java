package com.talsatix;

import com.ixroto.kandy.api.services.events.VoidCallback;
import com.talsatix.event.ChatMessage;
import com.talsatix.helpers.DialogHelper;
import com.talsatix.log.LogManager2;

import java.util.UUID;

/**
 * Send-invite callback for one message ID. It marks the message sent or failed.
 */
final class ChatManager$6 extends VoidCallback {

    final ChatManager this$0;

    final UUID val$messageId;

    ChatManager$6(ChatManager chatmanager, UUID uuid) {
        super();
        this.this$0 = chatmanager;
        this.val$messageId = uuid;
    }

    @Override
    public final void onResult() {
        LogManager2.logger
                .debug("IMManager.sendInvite(...).new KandyResponseListener() {...}:onRequestSucceded: ");

        KandyApplication
                .getInstance()
                .getImManager()
                .updateChatMessageStatus(val$messageId.toString(),
                        ChatMessage.MessageStatus.SENT_TO_SERVER);
        // update status to SENT_TO_SERVER;
    }
    
    @Override
    public final void onRequestFailed(int errorCode, String errorMsg) {
        LogManager2.logger
                .error((new StringBuilder())
                        .append("IMManager.sendInvite(...).new KandyResponseListener() {...}:onRequestFailed: responseCode: ")
                        .append(errorCode).append(" err: ").append(errorMsg).toString());

        // The status is set to FAILED before any dialog, so it is recorded even if showing the
        // dialog fails.
        KandyApplication
                .getInstance()
                .getImManager()
                .updateChatMessageStatus(val$messageId.toString(), ChatMessage.MessageStatus.FAILED);
        
        // Only error code 5040 shows a dialog. The recent activity is passed as is and may be
        // null.
        if (errorCode == 5040) {
            DialogHelper.postAlertDialogWithResponse(KandyApplication.getInstance().getRecentActivity(),
                    KandyApplication.getInstance().getStringResource(R.string.invite_to_dnd_failed_title),
                    KandyApplication.getInstance().getStringResource(R.string.invite_to_dnd_failed_message),
                    R.string.ok_label, -1, false, null);
        }
    }

}
