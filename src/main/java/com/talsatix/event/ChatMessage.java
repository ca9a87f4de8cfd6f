/*
 * Base class for chat timeline events, also used directly for plain text messages. It keeps
 * message state (status, direction, service id and a parsed ChatMessageItem) in fields. It also
 * mirrors the persisted values into the inherited values map under column names such as MsgStatus,
 * IsIncoming, uuid and mime_type, which store hands to EventsTable; readFromCursor rebuilds the
 * fields from a row. Static factories map a media type to the subclass that renders it. Display
 * methods derive icons, titles, labels and view types from status, direction and contact lookups.
 * delete3 removes thumbnail files before deleting the row.
 */
package com.talsatix.event;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.talsatix.Buddy;
import com.talsatix.ChatManager;
import com.talsatix.ContactFactory;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.chat.ChatMessageItem;
import com.talsatix.comm.answer.CallException;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.db.GroupsTable;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.emojikeyboard.EmojiTextView;
import com.talsatix.helpers.UiHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.tortanor.ui.BaseKandyActivity;
import com.tortanor.ui.TimeLineActivity;

import java.io.File;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A representation of one IM event that appears on the timeline.
 *
 */
public class ChatMessage extends TimelineEvent {
    private static final String TAG;

    static {
        TAG = "h";
    }

    /**
     * Enumerates all the possible statuses of a chat message.
     */
    public enum MessageStatus {
        /**
         * The ints are what the MsgStatus column holds. They are not contiguous: 9 to 99 are
         * unused, the SMS codes sit at 100 and 101, and UNKNOWN is 404, so declaration order does
         * not match numeric order.
         */
        INITIAL(0),
        PENDING(1),
        SENT_TO_SERVER(2),
        DELIVERED(3),
        EXPIRED(4),
        FAILED(5),
        MEDIA_TRANSFER_CANCELED(6),
        DELIVERED_BY_SMS(7),
        READ(8),
        SENT_BY_SMS(100),
        UNKNOWN(404),
        RECEIVED_BY_SMS(101);

        private int mValue;

        MessageStatus(int mValue) {
            this.mValue = mValue;
        }

        public final int toInt() {
            return this.mValue;
        }

        /**
         * This is a linear search over all constants. A stored number with no match, such as 9, is
         * logged and returned as UNKNOWN, never null, so callers get a usable value for any int.
         */
        @NonNull
        public static MessageStatus fromInt(int value) {
            for (MessageStatus status : MessageStatus.values()) {
                if (status.mValue == value) return status;
            }
            LogManager.logger.debug("ChatMessage.ChatMessageStatus.fromInt status is not found for value=" + value);
            return MessageStatus.UNKNOWN;
        }
    }

    /**
     * Initialized to true in every constructor and never reassigned in this class. isIncoming()
     * returns it, while the direction itself is kept in incoming and read through isIncoming2()
     * and isOutgoing().
     */
    private boolean active2;
    /**
     * Set from the buddy's user id in the two-argument constructor and from serviceId2 in the full
     * constructor. readFromCursor replaces it with userId's service id. The full constructor
     * writes the ServiceId column from userId, not from this field.
     */
    protected TServiceId serviceId;
    private ChatMessageItem.MediaType type;
    /**
     * Stays null until the full constructor, setStatus or readFromCursor sets it. getStatusIcon
     * returns -1 for null, but getStatusValue has no null check and needs a status to be set.
     */
    protected MessageStatus status;
    private boolean incoming;
    /**
     * Null when the data column was empty or could not be parsed. getActionLabel,
     * getContentMimeType, getImageBitmap and createThumbnail dereference it directly, so they need
     * content to be set.
     */
    @Nullable
    protected ChatMessageItem content;
    /** The route the message went out on, a MessageRoute value; 0 until the SDK reports one. */
    private int deliveryRoute;
    /** The SDK message this one was sent as. */
    private com.ixroto.kandy.api.services.chats.NewChatMessage kandyMessage;
    /**
     * Cache filled by getEmojiText after rendering. Nothing in this class clears it, so a later
     * setData keeps returning the earlier rendered text.
     */
    private CharSequence emojiText;

    public final int getDeliveryRoute() {
        return this.deliveryRoute;
    }

    public final void setDeliveryRoute(int deliveryRoute) {
        this.deliveryRoute = deliveryRoute;
    }

    public final void setKandyMessage(com.ixroto.kandy.api.services.chats.NewChatMessage kandyMessage) {
        this.kandyMessage = kandyMessage;
    }

    // Getter

    @Nullable
    public final ChatMessageItem getContent() {
        return this.content;
    }

    /**
     * Used by createEmptyMessage. It leaves buddy, user id and status unset, so readFromCursor or
     * the setters must fill them before display methods are called.
     */
    public ChatMessage() {
        this.active2 = true;
        this.type = ChatMessageItem.MediaType.TEXT;
    }

    /**
     * Seeds the values map with contactId -1 and the display name as cached_display_name. No
     * buddy, status or direction is set here.
     */
    public ChatMessage(UserId userId, String displayName) {
        this.active2 = true;
        this.setUserId(userId);
        this.setDisplayName(displayName);
        this.values.put("contactId", -1);
        this.values.put("cached_display_name", displayName);
    }

    /**
     * The buddy must be non-null and have a user id. Status stays null and incoming stays false,
     * so the message starts as outgoing.
     */
    public ChatMessage(@NonNull Buddy buddy, String content) {
        super();
        this.active2 = true;
        this.setBuddy(buddy);
        this.setData(content);
        this.serviceId = buddy.getUserId().getServiceId();
    }

    /**
     * Writes each value to both its field and the values map, so a later store persists them.
     * MsgStatus keeps the raw int passed in, even when fromInt maps it to UNKNOWN.
     */
    public ChatMessage(@NonNull Buddy buddy, final String content, Date timeNow, boolean incoming, int status, String uuid, TServiceId serviceId2) {
        super();
        this.active2 = true;
        this.buddy = buddy;
        this.userId = buddy.getUserId();
        this.values.put("UserId", this.userId.getName());
        this.setData(content);
        this.setTimestamp(timeNow);
        this.uuid = uuid;
        this.values.put("uuid", this.uuid);
        this.status = MessageStatus.fromInt(status);
        this.values.put("MsgStatus", status);
        this.incoming = incoming;
        this.values.put("IsIncoming", this.incoming ? 1 : 0);
        this.serviceId = serviceId2;
        // The ServiceId column is written as the decimal string of the user id's service byte,
        // independent of serviceId2.
        this.values.put("ServiceId", String.valueOf(this.userId.getServiceId().toByte()));
    }

    /**
     * All contacts are offered only while the SMS text feature flag is on. The image and file
     * subclasses override this to always return FRING_CONTACTS.
     */
    @Override
    public ContactListAdapter.DisplayMode getAddressBookFilter() {
        if (FeatureConfig.getBoolean2("featureEnable_SMSText")) {
            return ContactListAdapter.DisplayMode.ALL_CONTACTS;
        }
        return ContactListAdapter.DisplayMode.FRING_CONTACTS;
    }

    /**
     * Media types without a case here, such as TEXT, fall through to a plain ChatMessage. For
     * example, FILE returns a ChatFileMessage built with the same buddy and content.
     */
    @NonNull
    public static ChatMessage createMessage(@NonNull Buddy buddy, String content, @NonNull ChatMessageItem.MediaType type) {
        switch (type) {
            case IMAGE: {
                return new ChatImageMessage(buddy, content);
            }
            case FILE: {
                return new ChatFileMessage(buddy, content);
            }
            case VIDEO: {
                return new ChatVideoEvent(buddy, content);
            }
            case LOCATION: {
                return new ChatLocationEvent(buddy, content);
            }
            case VCF: {
                return new ChatVcfEvent(buddy, content);
            }
            case AUDIO: {
                return new ChatAudioEvent(buddy, content);
            }
            case STICKER: {
                return new ChatStickerEvent(buddy, content);
            }
            case INVITE: {
                return new ChatInviteEvent(buddy, content);
            }
        }
        return new ChatMessage(buddy, content);
    }

    /**
     * Mirrors createMessage without the buddy, for instances that are filled later. It has no
     * INVITE case, so an empty INVITE request also returns a plain ChatMessage.
     */
    @NonNull
    public static ChatMessage createEmptyMessage(@NonNull ChatMessageItem.MediaType type) {
        switch (type) {
            case IMAGE: {
                return new ChatImageMessage();
            }
            case FILE: {
                return new ChatFileMessage();
            }
            case VIDEO: {
                return new ChatVideoEvent();
            }
            case LOCATION: {
                return new ChatLocationEvent();
            }
            case VCF: {
                return new ChatVcfEvent();
            }
            case AUDIO: {
                return new ChatAudioEvent();
            }
            case STICKER: {
                return new ChatStickerEvent();
            }
        }
        return new ChatMessage();
    }

    @Override
    public void setData(String data) {
        super.setData(data);
    }

    public final TServiceId getServiceId() {
        return this.serviceId;
    }

    /**
     * Returns -1 when no status is set, and uses one of two mappings depending on isValidUser().
     * When it is true, DELIVERED shares the waiting icon with INITIAL and SENT_TO_SERVER, and both
     * SMS statuses fall to the x. Otherwise DELIVERED gets a tick, and SENT_BY_SMS and
     * DELIVERED_BY_SMS get their own icons. MEDIA_TRANSFER_CANCELED, RECEIVED_BY_SMS and UNKNOWN
     * get the x in both mappings.
     */
    public final int getStatusIcon() {
        if (this.isValidUser()) {
            if (this.status == null) {
                return -1;
            }
            switch (this.status) {
                case PENDING:
                    return R.drawable.storyline_clock;
                case INITIAL:
                case SENT_TO_SERVER:
                case DELIVERED:
                    return R.drawable.storyline_waiting;
                case READ:
                    return R.drawable.storyline_read;
                case EXPIRED:
                case FAILED:
                    return R.drawable.storyline_x;
                default:
                    return R.drawable.storyline_x;
            }
        } else {
            if (this.status == null) {
                return -1;
            }
            switch (this.status) {
                case PENDING:
                    return R.drawable.storyline_clock;
                case INITIAL:
                case SENT_TO_SERVER:
                    return R.drawable.storyline_waiting;
                case SENT_BY_SMS:
                    return R.drawable.storyline_sent_by_sms;
                case DELIVERED:
                    return R.drawable.storyline_tick;
                case READ:
                    return R.drawable.storyline_read;
                case DELIVERED_BY_SMS:
                    return R.drawable.storyline_delivered_sms;
                case EXPIRED:
                case FAILED:
                    return R.drawable.storyline_x;
                default:
                    return R.drawable.storyline_x;
            }
        }
    }

    /**
     * Updates the enum field and the stored column together. An unknown int such as 9 is stored
     * raw in values while the field becomes UNKNOWN, so getStatusValue then returns 404, not 9.
     */
    public final void setStatus(int status) {
        this.status = MessageStatus.fromInt(status);
        this.values.put("MsgStatus", status);
    }

    public final int getStatusValue() {
        return this.status.toInt();
    }

    @Override
    public int getIconRes() {
        return 0;
    }

    /**
     * Opens the conversation timeline built by getIntent.
     */
    @Override
    public void startAction(@NonNull BaseKandyActivity ctx) {
        ctx.startActivity(this.getIntent());
    }

    /**
     * A canceled transfer offers download when incoming and retry when outgoing. Otherwise, no
     * local path offers download, a path without contentUri offers cancel, and both set offers
     * play. Outside the canceled case, content must be non-null.
     */
    public final int getActionLabel() {
        if (this.status == MessageStatus.MEDIA_TRANSFER_CANCELED) {
            if (this.incoming) {
                return R.string.timeline_action_download;
            } else {
                return R.string.timeline_action_retry;
            }
        } else {
            if (this.content.getData() == null) {
                return R.string.timeline_action_download;
            } else if (this.content.contentUri == null) {
                return R.string.timeline_action_cancel;
            } else {
                return R.string.timeline_action_play;
            }
        }
    }

    /**
     * Text messages show the emoji-rendered text; the image and file subclasses replace this with
     * their subtitle.
     */
    @Override
    public CharSequence getLabel() {
        return this.getEmojiText();
    }

    @Override
    public final boolean isStandalone() {
        return true;
    }

    /**
     * Status, direction and uuid are read first because the uuid is copied into the parsed content
     * at the end. For rows on the group service, the sender id and display name from the row set
     * the sender. An empty data column leaves content unset and is only logged. serviceId is taken
     * from userId last, so userId must be set by then.
     */
    @Override
    public void readFromCursor(@NonNull Cursor cursor) throws CallException {
        super.readFromCursor(cursor);
        this.status = MessageStatus.fromInt(cursor.getInt(cursor.getColumnIndex("MsgStatus")));
        this.incoming = (cursor.getInt(cursor.getColumnIndex("IsIncoming")) == 1);
        this.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        final String contents = cursor.getString(cursor.getColumnIndex("data"));
        final String smsType = cursor.getString(cursor.getColumnIndex("sms_type"));
        if (smsType != null) {
            // sms_type is read as text and parsed, so a non-numeric value throws
            // NumberFormatException out of this method.
            this.setSmsType(Integer.parseInt(smsType));
        }

        TServiceId msgServiceId = TServiceId.fromByte((byte) cursor.getInt(cursor.getColumnIndex("ServiceId")));
        if (GroupsTable.getGroupServiceId().equals(msgServiceId)) {
            String msgsSenderId = cursor.getString(cursor.getColumnIndex("sender_id"));
            // The group sender gets its own UserId on the EOF service id, kept apart from the
            // conversation's userId.
            if (msgsSenderId != null) this.setUserId2(new UserId(msgsSenderId, TServiceId.EOFServiceId));

            String msgDisplayName = cursor.getString(cursor.getColumnIndex("display_name"));
            this.setDisplayName2(msgDisplayName);
        }

        if (contents == null || contents.isEmpty()) {
            LogManager.logger.warn(TAG + ":parseFromCursor content is null or empty. Check logs for ADG-18333");
        } else {
            ChatMessageItem chatContent = ChatMessageItem.fromJson(contents);
            this.setContent(chatContent);
            if (chatContent != null) {
                this.setData(chatContent.getDisplayText());
                // UUID.fromString throws when the uuid column is null or not in UUID form, so any
                // row with parsable content needs a valid uuid.
                chatContent.uuid = UUID.fromString(this.uuid);
            }
        }
        this.serviceId = this.userId.getServiceId();
    }

    /**
     * Prefers the cached title from the superclass. Failing that, a message for which
     * isValidUser() is true shows the empty-group-name string, and any other shows the raw user
     * name.
     */
    @Override
    public String getTitle() {
        String cacheDisplayName = super.getTitle();
        if (cacheDisplayName != null) {
            return cacheDisplayName;
        } else if (this.isValidUser()) {
            return KandyApplication.getInstance().getAppContext().getString(R.string.empty_group_name);
        } else {
            return this.userId.getName();
        }
    }

    /**
     * Non-valid users and group-management messages reuse the title; all other messages show
     * getDisplayName3().
     */
    @Override
    public final String getDetail() {
        if (!this.isValidUser() || GroupsTable.isGroupManagementService(this.serviceId)) return this.getTitle();

        return this.getDisplayName3();
    }

    @Override
    public final int getSortOrder() {
        if (this.incoming) {
            return -1;
        }
        if (this.isValidUser()) {
            if (this.status == null) {
                return -1;
            }
            switch (this.status) {
                case PENDING:
                    return R.drawable.history_chat_clock;
                case INITIAL:
                case SENT_TO_SERVER:
                case DELIVERED:
                    return R.drawable.history_chat_waiting;
                case READ:
                    return R.drawable.storyline_read;
                case EXPIRED:
                case FAILED:
                    return R.drawable.storyline_x;
                default:
                    return R.drawable.storyline_x;
            }
        } else {
            if (this.status == null) {
                return -1;
            }
            switch (this.status) {
                case PENDING:
                    return R.drawable.history_chat_clock;
                case INITIAL:
                case SENT_TO_SERVER:
                    return R.drawable.history_chat_waiting;
                case SENT_BY_SMS:
                    return R.drawable.storyline_sent_by_sms;
                case DELIVERED:
                    return R.drawable.history_chat_tick;
                case READ:
                    return R.drawable.storyline_read;
                case DELIVERED_BY_SMS:
                    return R.drawable.storyline_delivered_sms;
                case EXPIRED:
                case FAILED:
                    return R.drawable.storyline_x;
                default:
                    return R.drawable.storyline_x;
            }
        }
    }

    @Override
    @Nullable
    public final Intent getIntent() {
        final Intent buddyHistoryIntent = new Intent(KandyApplication.getInstance().getAppContext(), TimeLineActivity.class);
        buddyHistoryIntent.putExtra("buddyUserId", this.getUserId().toString());
        buddyHistoryIntent.putExtra("buddyUserDidIn", this.getDidIn());
        // An existing TimeLineActivity is reused, and activities above it are closed.
        buddyHistoryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return buddyHistoryIntent;
    }

    @Override
    @Nullable
    public String getSubtitle() {
        return this.getData();
    }

    /**
     * Fetches the buddy from the comm connection when it is missing and keeps it in the field. The
     * contact name falls back to the raw user name when the built contact has no display name. A
     * text user outside group management with a sender gives sender@contact. A group-management
     * message with a sender gives just the contact name. Every other message prefixes the
     * one-sender notification title.
     */
    @Override
    @Nullable
    public String getContactName() {
        if (this.buddy == null) this.buddy = KandyApplication.getInstance().getCommConnection().getBuddy(this.userId);

        UserId buddyUserId = buddy.getUserId();
        GsmContact contact = new GsmContact(buddyUserId, (String) null);
        contact.buildFromUserId(buddyUserId);
        String contactDisplayName;
        if (TextUtils.isEmpty(contact.getDisplayName())) {
            contactDisplayName = this.userId.getName();
        } else {
            contactDisplayName = contact.getDisplayName();
        }

        if (buddyUserId.isTextUser() && !GroupsTable.isGroupManagementService(this.serviceId) && this.getUserId2() != null) {
            return this.getDisplayName3() + "@" + contactDisplayName;
        } else if (GroupsTable.isGroupService(this.serviceId) && GroupsTable.isGroupManagementService(this.serviceId) && this.getUserId2() != null) {
            return contactDisplayName;
        } else {
            return this.resources.getString(R.string.chat_notification_title_one_chat_one_sender) + " " + contactDisplayName;
        }
    }

    /**
     * Unlike getContactName, this needs buddy to be set already. The lookup order is: the buddy's
     * own name, then sender@contact for text users with a sender, then displayName, then the
     * contact's name, then the raw user name.
     */
    @Override
    @Nullable
    public final String getTag() {
        final String buddyName = this.buddy.getName();
        if (buddyName != null && !buddyName.isEmpty()) return buddyName;

        final UserId buddyUserId = this.buddy.getUserId();
        final GsmContact contact = ContactsManager.getContactByUserId(buddyUserId, ContactsManager.ContactBuildMode.IF_NOT_BUILT);

        String contactDisplayName = contact.getDisplayName();

        if (buddyUserId.isTextUser() && !GroupsTable.isGroupManagementService(this.serviceId) && this.getUserId2() != null) {
            return this.getDisplayName3() + "@" + contactDisplayName;
        } else if (!TextUtils.isEmpty(this.displayName)) {
            return this.displayName;
        } else if (contactDisplayName != null) {
            return contactDisplayName;
        } else {
            return this.userId.getName();
        }
    }

    @Override
    public EventType getEventType() {
        return this.incoming ? EventType.CHAT_INCOMING : EventType.CHAT_OUT_GOING;
    }

    /**
     * With no content or text/plain content, the direction-based chat type is returned. Video
     * content gives incoming or outgoing video when a local path exists, and the video thumbnail
     * type otherwise. Any other media falls back to the chat type here. Non-null content must have
     * a non-null MIME type.
     */
    @Override
    public EventType getType() {
        if ((this.content == null) || (this.content.getMimeType().equals("text/plain"))) {
            return this.getEventType();
        } else if (this.content.getMimeTypeGroup() == ChatMessageItem.MediaType.VIDEO) {
            if (this.content.getData() != null) {
                return (isIncoming2()) ?
                        EventType.CHAT_INCOMING_VIDEO : EventType.CHAT_OUTGOING_VIDEO;
            } else {
                return EventType.CHAT_VIDEO_THUMBNAIL;
            }
        }
        return getEventType();
    }

    @Override
    public final int getLayoutRes() {
        return 10;
    }

    @Override
    public int getTitleRes() {
        return -1;
    }

    @Override
    public int getLayoutRes2() {
        return -1;
    }

    @Override
    public int getSubtitleRes() {
        return 1;
    }

    @Override
    public final boolean isIncoming() {
        return this.active2;
    }

    /**
     * True only for outgoing messages whose content exists but has no local path yet.
     */
    public boolean isDownloadRequired() {
        return this.isOutgoing() && this.content != null && this.content.getData() == null;
    }

    /**
     * Synchronized on the instance, so two threads storing the same message write its values one
     * after the other.
     */
    @Override
    public final synchronized long store(EventsTable eventsTable) {
        return super.store(eventsTable);
    }

    @Override
    public final int getColorRes() {
        return R.drawable.ic_stat_notify_chat;
    }

    public int getBackgroundRes() {
        if (this.incoming) {
            return R.drawable.chat_log_background_incoming;
        }
        return R.drawable.chat_log_background_outgoing;
    }

    public int getPreviewLines() {
        return 0;
    }

    public void onBind(final View v) {
    }

    public int getLayoutResId() {
        return -1;
    }

    @Nullable
    public Drawable getIconDrawable() {
        return null;
    }

    public final boolean isOutgoing() {
        return !this.incoming;
    }

    public final boolean isIncoming2() {
        return this.incoming;
    }

    /**
     * Also rewrites the type column, because getEventType depends on direction. incoming must be
     * assigned before getEventType is read, or the old type would be stored.
     */
    public final void setIncoming(boolean incoming) {
        this.incoming = incoming;
        this.values.put("IsIncoming", this.incoming ? 1 : 0);
        this.values.put("type", this.getEventType().toInt());
    }

    /**
     * Deletes the thumbnail files named in content first, then the event row. A file that fails to
     * delete is only logged, so the row is still removed. deleteRecord calls the superclass
     * delete3 without this file step.
     */
    @Override
    public final void delete3() throws Exception {
        LogManager.logger.verbose("ChatEvent:delete");
        if (this.content != null) {
            if (this.content.thumbNailUri != null) {
                deleteFile(this.content.thumbNailUri);
            }
            if (this.content.thumbnailToSend != null) {
                deleteFile(this.content.thumbnailToSend);
            }
        }
        ((EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable)).deleteEvent(this);
    }

    private static void deleteFile(@NonNull final String filePath) {
        final File file = new File(filePath);
        if (!file.delete()) {
            LogManager.logger.debug("ChatEvent:deleteSuper failed to delete " + filePath);
        }
    }

    public final void deleteRecord() throws Exception {
        LogManager.logger.verbose("ChatEvent:deleteSuper");
        super.delete3();
    }

    @Override
    public final void setUuid(String uuid) {
        this.uuid = uuid;
        this.values.put("uuid", uuid);
    }

    /**
     * Requires content to be set.
     */
    public final String getContentMimeType() {
        return this.content.getMimeType();
    }

    /**
     * mime_type stores the media-type group name, for example IMAGE, not the MIME string. Passing
     * null clears the field but leaves the previously stored column value in values.
     */
    public final void setContent(@Nullable ChatMessageItem content) {
        this.content = content;
        if (content != null) {
            this.values.put("mime_type", content.getMimeTypeGroup().name());
        }
    }

    /**
     * Tries the saved thumbnail first, URI-decoded and sized to timeline_thumbnail_size in both
     * dimensions. If that yields nothing, createThumbnail builds one from the local data path;
     * subclasses can override that step.
     */
    @Nullable
    public Bitmap getThumbnailBitmap() {
        if (this.content == null) return null;

        int thumbnailSize = ((int) KandyApplication.getInstance().getAppContext().getResources().getDimension(R.dimen.timeline_thumbnail_size));
        Bitmap contentImage = null;
        if (content != null && content.thumbNailUri != null) {
            contentImage = UiHelper.createThumbnail(Uri.decode(content.thumbNailUri), thumbnailSize, thumbnailSize);
        }
        if (contentImage != null) {
            LogManager.logger.info("ChatEventgetContentImageBitmapForThumbnail: found thumbnail");
        } else {
            LogManager.logger.info("ChatEventgetContentImageBitmapForThumbnail: create thumbnail");
            contentImage = this.createThumbnail(thumbnailSize);
        }
        return contentImage;
    }

    @Nullable
    protected Bitmap createThumbnail(int thumbnailSize) {
        Bitmap contentImage = UiHelper.createThumbnail((this.content.getData()), thumbnailSize, thumbnailSize);
        return contentImage;
    }

    /**
     * Reads only the in-memory image cache. The key combines the content uuid with the formatted
     * user name, so content and its uuid must be set.
     */
    public Bitmap getImageBitmap() {
        KandyApplication.getInstance().getImManager();
        final com.talsatix.ui.addressbook.BitmapLruCache imageCache = ChatManager.getImageCache();
        final ChatMessageItem chatContent = this.content;
        final String userNameForQuery = ChatManager.formatUserName(this.getUserId().getName());
        final String userIdWithImage = ChatManager.buildImageCacheKey(chatContent.uuid.toString(), userNameForQuery);
        return imageCache.get(userIdWithImage);
    }

    public Bitmap getCorruptedFileBitmap() {
        return BitmapFactory.decodeResource(KandyApplication.getInstance().getAppContext().getResources(), R.drawable.ic_corrupted_file);
    }

    /**
     * Returns the cached rendered text when present. Non-chat event types and group-management
     * messages get the raw data. Otherwise data is searched with the pattern: with no match the
     * raw data is returned and nothing is cached; with a match the text is rendered by
     * EmojiTextView and cached.
     */
    public final CharSequence getEmojiText() {
        if (this.emojiText != null) {
            return this.emojiText;
        }
        // && binds tighter than ||, so this reads: the type is none of the three chat types, or
        // the user is on the group-management service.
        if (EventType.CHAT_INCOMING != this.getType() && EventType.CHAT_OUT_GOING != this.getType() && EventType.CHAT != this.getType() || TServiceId.EfringGroupManagment == userId.getServiceId()) {
            return this.data;
        }
        Pattern emoji = Pattern.compile("([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee])");
        Matcher emojiMatcher = emoji.matcher(this.data);
        if (!emojiMatcher.find()) {
            return this.data;
        }

        // A view is created only to run its text conversion, using the application context since
        // no activity is at hand.
        EmojiTextView textView = new EmojiTextView(KandyApplication.getInstance().getAppContext());
        textView.setText(this.data);
        this.emojiText = textView.getText();
        return this.emojiText;
    }
}
