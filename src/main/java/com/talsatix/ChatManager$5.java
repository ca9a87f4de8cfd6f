package com.talsatix;

import android.app.Activity;

import com.ixroto.kandy.api.services.events.StringCallback;
import com.talsatix.comm.subscription.DialogHelper;
import com.talsatix.config.FeatureConfig;
import com.talsatix.event.ChatMessage;
import com.talsatix.log.LogManager2;

import java.util.UUID;

/**
 * Send-message callback for one message ID. It records the provider type and final send status.
 */
final class ChatManager$5 extends StringCallback {
    final ChatManager this$0;

    final UUID val$messageId;

    ChatManager$5(ChatManager chatmanager, UUID uuid) {
        super();
        this.this$0 = chatmanager;
        this.val$messageId = uuid;
    }

    @Override
    public final void onResult(String type) {
        LogManager2.logger
                .debug("IMManager.sendMessage(...).new KandyResponseListener() {...}:onRequestSucceded ");

        // A null provider type is recorded as SMS.
        if (type != null) {
            LogManager2.logger
                    .debug("IMManager.sendMessage(...).new KandyResponseListener() {...}:onRequestSucceded provider Type "
                            + type);
            MessagingType mt = MessagingType.fromString(type);
            KandyApplication.getInstance().getImManager()
                    .updateChatMessageMediaType(val$messageId.toString(), mt.toInt());
        } else {
            KandyApplication.getInstance().getImManager()
                    .updateChatMessageMediaType(val$messageId.toString(), MessagingType.SMS.toInt());
        }

        // SENT_TO_SERVER is set after the media type update, whichever branch ran.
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
                        .append("IMManager.sendMessage(...).new KandyResponseListener() {...}:onRequestFailed: responseCode: ")
                        .append(errorCode).append(" err: ").append(errorMsg).toString());

        // Only error code 5003 shows a dialog. Every code still marks the message FAILED below.
        if (errorCode == 5003) {

            Activity activity = KandyApplication.getInstance().getRecentActivity();
            if (activity != null) {

                String errMsg = activity.getString(R.string.fring_out_credit_msg);
                boolean isFeatureEnabled = FeatureConfig
                        .getBoolean("featureEnable_loginWithFacade");

                // Print appropriate message according to user type
                errMsg = isFeatureEnabled ? KandyApplication.getInstance().getStartPreferences().getString(
                                "user_type", "").equals("MANAGED") ? activity.getString(R.string.fring_out_credit_msg_for_managed_user) : activity
                                        .getString(R.string.fring_out_credit_msg_for_regular_user)
                        : errMsg;

                DialogHelper.showErrorDialog(activity, errMsg);

            } else {
                LogManager2.logger
                        .error((new StringBuilder())
                                .append("IMManager:sendAsSms():onRequestFailed: ")
                                .append("Application.instance().getRecentActivity() is null won't show dialog error: ")
                                .append(errorMsg).append(" code: ").append(errorCode).toString());
            }
        }

        // Runs even when no dialog could be shown.
        KandyApplication
                .getInstance()
                .getImManager()
                .updateChatMessageStatus(val$messageId.toString(), ChatMessage.MessageStatus.FAILED);
    }
}
