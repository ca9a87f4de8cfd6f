package com.talsatix;

import android.view.View;

import com.talsatix.chat.ChatMessageItem;
import com.talsatix.event.ChatFileMessage;
import com.talsatix.log.LogManager2;
import com.talsatix.util.PermissionUtils;
import com.tortanor.ui.BaseKandyActivity;

/**
 * Anonymous class created from OnClickListener
 */
final class TimelineAdapter$27 implements View.OnClickListener {
    final TimelineAdapter this$0;
    final ChatFileMessage message;
    final TimelineAdapter.FileViewHolder holder;

    TimelineAdapter$27(TimelineAdapter timelineAdapter, ChatFileMessage chatFileMessage, TimelineAdapter.FileViewHolder fileViewHolder) {
        this$0 = timelineAdapter;
        message = chatFileMessage;
        holder = fileViewHolder;
    }

    @Override
    public final void onClick(View v) {
        ChatMessageItem content = this.message.getContent();
        // Incoming files and files needing a download take this path. All others go straight to
        // access$5200.
        if (this.message.isIncoming2() || this.message.isDownloadRequired()) {
            // Without data, a click either acts on the running transfer or starts a download. With
            // data, it runs startAction.
            if (content.getData() == null) {
                LogManager2.logger.debug("TimeLineAdapter.prepareFileDownloadUI(...).new OnClickListener() {...}:onClick" + "isIncoming= " + this.message.isIncoming2());
                // A transfer already in progress is handed to access$5200 instead of starting a
                // second download.
                if (KandyApplication.getInstance().getImManager().isTransferInProgress(content.uuid)) {
                    TimelineAdapter.access$5200(content, null);
                } else if (this$0.activity != null) {
                    // A download starts only from a BaseKandyActivity when
                    // showNoNetworkDialogIfNeeded returns false and both storage permissions pass
                    // the check. Otherwise this click starts nothing.
                    if (this$0.activity instanceof BaseKandyActivity) {
                        LogManager2.logger.debug("TimeLineAdapter.prepareFileDownloadUI(...).new OnClickListener() {...}:onClick" + " ignore click event and show no internet connection");
                        if (!this$0.activity.showNoNetworkDialogIfNeeded()) {
                            if (PermissionUtils.checkAndRequestPermissions(this$0.activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 5557)) {
                                LogManager2.logger.debug("TimeLineAdapter.prepareFileDownloadUI(...).new OnClickListener() {...}:onClick" + "" + " user have not downloaded the content yet start downloading ");
                                // The progress animation starts before downloadContent is called.
                                this.holder.downloadState.setVisibility2(View.VISIBLE);
                                this.holder.downloadState.animation.start();
                                KandyApplication.getInstance().getImManager().downloadContent(content, this.message.getUserId(), null);
                                return;
                            }
                            LogManager2.logger.warn("TimeLineAdapter:onClick:  no permissionsandroid.permission.READ_EXTERNAL_STORAGE or android.permission.WRITE_EXTERNAL_STORAGE");
                        }
                    }
                }
            } else {
                this.message.startAction(this$0.activity);
            }
        } else {
            LogManager2.logger.debug("IMManager TimeLineAdapter.prepareFileDownloadUI(...) on click for incoming item");
            TimelineAdapter.access$5200(content, null);
        }
    }
}
