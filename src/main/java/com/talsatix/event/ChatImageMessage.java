/*
 * Models an image chat message on the timeline. getType and getLayoutResId switch between the full
 * image and a thumbnail or download form. The choice depends on whether the content has a local
 * path and, for outgoing messages, whether a server thumbnail URI exists. startAction checks
 * storage permissions and that the image file still exists, then opens it in MediaViewActivity
 * with its path and media-type group as extras.
 */
package com.talsatix.event;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.talsatix.Buddy;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.helpers.FileHelper;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.talsatix.util.PermissionUtils;
import com.tortanor.ui.BaseKandyActivity;
import com.tortanor.ui.MediaViewActivity;

import java.util.Date;

public final class ChatImageMessage extends ChatMessage {

    public ChatImageMessage() {
    }

    public ChatImageMessage(final Buddy buddy, final String content, final Date timeNow, final boolean incoming, final int status, final String uuid, final TServiceId serviceId2) {
        super(buddy, content, timeNow, incoming, status, uuid, serviceId2);
    }

    public ChatImageMessage(final Buddy buddy, final String content) {
        super(buddy, content);
    }

    @Override
    @NonNull
    public final ContactListAdapter.DisplayMode getAddressBookFilter() {
        return ContactListAdapter.DisplayMode.FRING_CONTACTS;
    }

    @Override
    public final int getIconRes() {
        return R.drawable.ic_chat_img;
    }

    /**
     * Content must be non-null here, since it is dereferenced directly. A local path selects the
     * layout that shows the image; no path selects the download layout.
     */
    @Override
    public final int getLayoutResId() {
        if (this.content.getData() != null) {
            return R.layout.chat_image_view_layout;
        }
        return R.layout.chat_download_image_layout;
    }

    @Override
    public final boolean canMerge() {
        return false;
    }

    @Override
    public final CharSequence getLabel() {
        return this.getSubtitle();
    }

    @Override
    public final String getSubtitle() {
        return KandyApplication.getInstance().getStringResource(R.string.message_log_image_text);
    }

    /**
     * Unlike the file message, a missing permission returns silently, without a log or toast.
     * getContent() is dereferenced without a null check, so content must be set.
     */
    @Override
    public final void startAction(final BaseKandyActivity ctx) {
        final String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
        final boolean isPermissionGranted = PermissionUtils.checkAndRequestPermissions(ctx, permissions, 5557);
        if (!isPermissionGranted) return;
        if (!FileHelper.fileExists(getContent().getData())) {
            final String errMsg = ctx.getResources().getString(R.string.image_has_been_deleted_text);
            Toast.makeText(ctx, errMsg, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent = new Intent(ctx, MediaViewActivity.class);
        // MediaViewActivity receives the raw local path, not a content URI, plus the media-type
        // group as its enum string.
        intent.putExtra("MEDIA_LOCATION", this.getContent().getData());
        intent.putExtra("MEDIA_MIME_TYPE_GROUP", this.getContent().getMimeTypeGroup().toString());
        ctx.startActivity(intent);
    }

    /**
     * Only outgoing failed or expired messages jump straight to the full outgoing image. Otherwise
     * a local path gives the incoming image for incoming messages. For outgoing messages it gives
     * the full image once serverThumbnailUri is set, and the thumbnail type before that. Without a
     * path, the thumbnail type is returned in every case. For example, an incoming FAILED image
     * with a path gives CHAT_INCOMING_IMAGE, because the first branch applies only to outgoing
     * messages.
     */
    @Override
    public final EventType getType() {
        if (this.content == null)
            return this.getEventType();
        if (!this.isIncoming2() && (this.status == MessageStatus.FAILED || this.status == MessageStatus.EXPIRED)) {
            return EventType.CHAT_OUTGOING_IMAGE;
        } else if (this.content.getData() != null) {
            return (this.isIncoming2()) ?
                    EventType.CHAT_INCOMING_IMAGE : ((this.content.serverThumbnailUri != null) ? EventType.CHAT_OUTGOING_IMAGE : EventType.CHAT_IMAGE_THUMBNAIL);
        }
        return EventType.CHAT_IMAGE_THUMBNAIL;
    }
}
