/*
 * Represents a video chat message. getType chooses between the playable, outgoing and thumbnail
 * rows using direction, status, file path and server thumbnail. createThumbnail builds a preview
 * from the local file. Once storage permissions are granted and no call is active, startAction
 * opens the file in an external video player and reports each failure with a toast.
 */
package com.talsatix.event;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.talsatix.Buddy;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.talsatix.util.PermissionUtils;
import com.tortanor.ui.BaseKandyActivity;

import java.util.Date;

public final class ChatVideoEvent extends ChatMessage {
    public ChatVideoEvent(@NonNull Buddy buddy,
                          String data,
                          Date date,
                          boolean b,
                          int status,
                          String extra,
                          TServiceId buddyServiceId) {
        super(buddy, data, date, b, status, extra, buddyServiceId);
    }

    public ChatVideoEvent(@NonNull Buddy buddy, String name) {
        super(buddy, name);
    }

    public ChatVideoEvent() {
        super();
    }

    @Override
    public final boolean canMerge() {
        return false;
    }

    @NonNull
    @Override
    public final ContactListAdapter.DisplayMode getAddressBookFilter() {
        return ContactListAdapter.DisplayMode.FRING_CONTACTS;
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.chat_image_view_layout;
    }

    @Override
    public final int getIconRes() {
        return R.drawable.ic_chat_video;
    }

    @Override
    public final EventType getType() {
        if (content == null) return getEventType();

        // Failed or expired outgoing videos keep the outgoing type even without a local file or a
        // server thumbnail.
        if (!isIncoming2() && (status == MessageStatus.FAILED || status == MessageStatus.EXPIRED)) {
            return EventType.CHAT_OUTGOING_VIDEO;
        }
        // An incoming video with a path is playable, but an outgoing one also needs
        // serverThumbnailUri. For example, an outgoing, non-failed message with a path but no
        // server thumbnail falls through to CHAT_VIDEO_THUMBNAIL, as does any message with a null
        // path.
        if (content.getData() != null) {
            if (isIncoming2()) {
                return EventType.CHAT_INCOMING_VIDEO;
            } else if (content.serverThumbnailUri != null) {
                return EventType.CHAT_OUTGOING_VIDEO;
            }
        }

        return EventType.CHAT_VIDEO_THUMBNAIL;
    }

    @Override
    public final String getSubtitle() {
        return KandyApplication.getInstance().getStringResource(R.string.message_log_video_text);
    }

    @Override
    @Nullable
    protected final Bitmap createThumbnail(int kind) {
        // The content data is used as the video's file path, and the preview is always MINI_KIND
        // whatever kind is passed.
        if (content.getData() != null) {
            return ThumbnailUtils.createVideoThumbnail(content.getData(), MediaStore.Video.Thumbnails.MINI_KIND);
        } else {
            LogManager.logger.error("ChatVideoEvent:createEventThumbnail can not create video thumbnail for empty data");
            return null;
        }
    }

    @Override
    public final CharSequence getLabel() {
        return getSubtitle();
    }

    @Override
    public final void startAction(@NonNull BaseKandyActivity activity) {
        // When the check returns false, nothing else happens in this call; storage access must be
        // granted before the video is opened.
        if (PermissionUtils.checkAndRequestPermissions(activity, new
                                String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                5557)) {

            // Playback is refused during an active call, and a toast tells the user why.
            if (KandyApplication.getInstance().getCallManager().isInCall()) {
                Toast.makeText(activity.getApplicationContext(), R.string.video_disable_while_in_call, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // An empty or null path produces the not-found toast instead of an intent.
                if (TextUtils.isEmpty(getContent().getData())) {
                    LogManager.logger.info("ChatVideoEvent:activate video was not found in media store");
                    Toast.makeText(activity.getApplicationContext(), R.string.video_not_found, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // The path is parsed as a URI with a video wildcard type, so any installed
                        // player can handle it.
                        intent.setDataAndType(Uri.parse(getContent().getData()), "video/*");
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        LogManager.logger.info("ChatVideoEvent:activate video can not be played - activity not found");
                        Toast.makeText(activity.getApplicationContext(), R.string.video_activity_not_found, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        LogManager.logger.info("ChatVideoEvent:activate video playback error: " + e.getLocalizedMessage());
                        Toast.makeText(activity.getApplicationContext(), R.string.video_not_found, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
