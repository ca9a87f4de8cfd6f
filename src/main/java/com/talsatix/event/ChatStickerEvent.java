/*
 * Represents a sticker chat message. The StickerMessageItem content is turned into a Sticker, and
 * StickerManager supplies the locally stored path and drawable for it. When content is absent, the
 * type falls back to getEventType and the icon is null. The data field decides whether the image
 * layout or the download layout is shown.
 */
package com.talsatix.event;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.Buddy;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.chat.StickerMessageItem;
import com.talsatix.log.LogManager;
import com.talsatix.sticker.Sticker;
import com.talsatix.sticker.StickerManager;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.tortanor.ui.BaseKandyActivity;

import java.util.Date;

public class ChatStickerEvent extends ChatMessage {
    private static final String TAG = "n";

    public ChatStickerEvent() {
    }

    public ChatStickerEvent(@NonNull final Buddy buddy,
                            final String data,
                            final Date date,
                            final boolean b,
                            final int status,
                            final String extra,
                            final TServiceId buddyServiceId) {
        super(buddy, data, date, b, status, extra, buddyServiceId);
    }

    public ChatStickerEvent(@NonNull final Buddy buddy, final String name) {
        super(buddy, name);
    }

    @Override
    public final String getSubtitle() {
        return KandyApplication.getInstance().getStringResource(R.string.message_log_sticker_text);
    }

    @Override
    public final EventType getType() {
        // Without content the direction-based sticker types are skipped and the base event type is
        // returned.
        if (content == null) return getEventType();
        return isIncoming2() ? EventType.CHAT_INCOMING_STICKER : EventType.CHAT_OUTGOING_STICKER;
    }

    @Override
    public final int getLayoutResId() {
        // A non-null data field selects the image layout; otherwise the download layout is
        // inflated.
        if (data != null) {
            return R.layout.chat_image_view_layout;
        }
        return R.layout.chat_download_image_layout;
    }

    @Override
    public final Bitmap getCorruptedFileBitmap() {
        // Uses the inherited resources field to decode a generic no-image placeholder.
        return BitmapFactory.decodeResource(resources, R.drawable.timeline_no_image);
    }

    @Override
    @Nullable
    public final Drawable getIconDrawable() {
        // Stays null unless every step succeeds: content is present, a Sticker is built from it,
        // and the sticker is known to StickerManager.
        Drawable result = null;
        if (content == null) {
            LogManager.logger.error(TAG + ":getContentDrawable stickerEvent.getExtra() is NULL");
        } else {
            Sticker sticker = Sticker.fromChatMessage((StickerMessageItem) content);
            if (sticker == null) {
                LogManager.logger.warn(TAG + ":getContentDrawable sticker is NULL");
            } else {
                StickerManager stickerManager = KandyApplication.getInstance().getStickers();
                if (stickerManager.hasSticker(sticker)) {
                    // The local path is set on the sticker first, and then the manager builds the
                    // drawable from that updated sticker.
                    sticker.setImagePath(stickerManager.getStickerPath(sticker));
                    result = KandyApplication.getInstance().getStickers().getStickerDrawable(sticker);
                }
                // Reached both when the manager does not know the sticker and when it returned no
                // drawable.
                if (null == result) {
                    LogManager.logger.warn(TAG + ":getContentDrawable sticker not found on local storage");
                }
            }
        }
        return result;
    }

    @Override
    public final CharSequence getLabel() {
        return getSubtitle();
    }

    @NonNull
    @Override
    public final ContactListAdapter.DisplayMode getAddressBookFilter() {
        return ContactListAdapter.DisplayMode.FRING_CONTACTS;
    }

    @Override
    public final void startAction(BaseKandyActivity baseKandyActivity) {
    }

    @Override
    public final int getBackgroundRes() {
        // Returns 0 instead of a drawable resource id.
        return 0;
    }

    @Override
    public final boolean canMerge() {
        return false;
    }
}
