package com.talsatix;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.ixroto.kandy.api.ApiAdapters;
import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.services.calls.AddressType;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.chats.ChatDeliveredReceipt;
import com.ixroto.kandy.api.services.chats.ChatReadReceipt;
import com.ixroto.kandy.api.services.chats.MessageBase;
import com.ixroto.kandy.api.services.chats.MessageFactory;
import com.ixroto.kandy.api.services.chats.MessageListener;
import com.ixroto.kandy.api.services.chats.MessageRecord;
import com.ixroto.kandy.api.services.chats.MessageStatusInfo;
import com.ixroto.kandy.api.services.events2.TypingIndicationItem;
import com.ixroto.kandy.api.services.events2.TypingState;
import com.ixroto.kandy.api.services.chats.KandyEventInfo;
import com.ixroto.kandy.api.services.chats.NewChatMessage;
import com.ixroto.kandy.api.services.events.StringCallback;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.services.events.OperationCallback;
import com.ixroto.kandy.chat.message.content.AudioMessageData;
import com.ixroto.kandy.chat.message.content.ContactMessageData;
import com.ixroto.kandy.chat.message.content.LocationMessageData;
import com.ixroto.kandy.chat.message.content.VideoMessageData;
import com.ixroto.kandy.settings.KandyGlobalSettings;
import com.talsatix.chat.ChatAckStatus;
import com.talsatix.chat.ChatLocationMessageItem;
import com.talsatix.chat.ChatMessageItem;
import com.talsatix.chat.HttpFileSync;
import com.talsatix.chat.MediaTransferState;
import com.talsatix.chat.StickerMessageItem;
import com.talsatix.chat.TypingManager;
import com.talsatix.chat.VcfMessageItem;
import com.talsatix.comm.messaging.CommHandler;
import com.talsatix.helpers.DialogHelper;

import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.event.ChatMessage;
import com.talsatix.framework.ValueCallback;
import com.talsatix.framework.ValueHolder;
import com.talsatix.helpers.FileHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.BitmapLruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Chat messages of the user (also known as the IM manager): sends them through
 * {@link CommHandler}, keeps them in the events table, and moves their files. As the SDK's message
 * listener (registered by {@link CommHandler#registerDispatcher()}) it stores what arrives and
 * follows receipts and typing. Observers are told the UUID of a message whose transfer progressed.
 */
public class ChatManager extends Observable implements MessageListener {

    /** Listens to chat activity; every callback is optional. */
    public interface ChatListener {
    }

    private static final BitmapLruCache imageCache = new BitmapLruCache();
    private static final BitmapLruCache thumbnailCache = new BitmapLruCache();

    /** Transfer progress in percent, by the UUID of the message's content. */
    private final Map<UUID, Integer> transfers = new ConcurrentHashMap<>();
    private final Map<UUID, HttpFileSync> transferSyncs = new ConcurrentHashMap<>();
    private final List<ChatMessage> trackedMessages = Collections.synchronizedList(new ArrayList<ChatMessage>());

    static EventsTable getEventsTable() {
        return (EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable);
    }

    // ---------------------------------------------------------------- sending

    /** Sends one item, as the SMS route does for the timeline copy. */
    public static void sendMessage(TServiceId serviceId, GsmContact contact, ChatMessageItem item) {
        ArrayList<ChatMessageItem> items = new ArrayList<>();
        items.add(item);
        KandyApplication.getInstance().getImManager().sendMessage(serviceId, contact, items, null);
    }

    /**
     * Stores each item as an outgoing message of the conversation and sends it; the message's
     * status follows the server's answer, which also reaches the callback, if any, per item.
     */
    public void sendMessage(TServiceId serviceId, GsmContact contact, ArrayList<ChatMessageItem> items, @Nullable final ValueCallback<Boolean> asyncFinished) {
        for (ChatMessageItem item : items) {
            final UUID messageId = item.uuid;
            // a media item's data is its file's path, as for a received one (a recording is named
            // by its path, a picked file by its uri); its row shows the file's name and size
            if (item.localFile == null && item.isRecording() && item.getData() != null) {
                item.localFile = Uri.fromFile(new File(item.getData()));
            } else if (item.localFile != null && item.getData() == null) {
                item.setData(getFilePath(item.localFile));
            }
            if (item.localFile != null && item.getData() != null && TextUtils.isEmpty(item.contentName)) {
                item.contentName = new File(item.getData()).getName();
                item.mediaLength = new File(item.getData()).length();
            }
            // uploaded first, so the stored row holds the file's server keys
            if (item.localFile != null && item.contentUri == null) {
                uploadFile(item, new File(item.getData() != null ? item.getData() : item.localFile.getPath())); // a picked picture by its file
            }
            ChatMessage message = new ChatMessage(contact, item.toJsonString(), new Date(), false,
                    ChatMessage.MessageStatus.PENDING.toInt(), messageId.toString(), serviceId);
            message.setContent(item); // the row keeps its kind (picture, file, ...) as a received one does
            message.setUnreadFlag(false); // the user's own message is read, as an own one from history is
            addMessage(message);
            NewChatMessage kandyMessage;
            try {
                kandyMessage = new NewChatMessage(UserIdConverter.toKandyRecord(contact.getUserId()), kandyContentOf(item));
            } catch (KandyGeneralException e) {
                LogManager.logger.error("IMManager.sendMessage: no message for the item: " + e);
                updateChatMessageStatus(messageId.toString(), ChatMessage.MessageStatus.FAILED);
                deliverResult(asyncFinished, false);
                continue;
            }
            // The stored row and the server's message carry one id, so receipts find the row.
            kandyMessage.setUuid(messageId);
            message.setKandyMessage(kandyMessage);
            if (serviceId == TServiceId.EfringOut && FeatureConfig.getBoolean2("featureEnable_SMSText")) {
                CommHandler.getInstance().sendSms(com.ixroto.kandy.api.services.chats.MessageFactory.createSmsMessage(contact.getUserId().getName(), item.getData()), new StringCallback() {

                @Override
                public final void onResult(String type) {
                    LogManager.logger
                            .debug("IMManager.sendMessage(...).new KandyResponseListener() {...}:onRequestSucceded ");

                    // A null provider type is recorded as SMS.
                    if (type != null) {
                        LogManager.logger
                                .debug("IMManager.sendMessage(...).new KandyResponseListener() {...}:onRequestSucceded provider Type "
                                        + type);
                        MessagingType mt = MessagingType.fromString(type);
                        KandyApplication.getInstance().getImManager()
                                .updateChatMessageMediaType(messageId.toString(), mt.toInt());
                    } else {
                        KandyApplication.getInstance().getImManager()
                                .updateChatMessageMediaType(messageId.toString(), MessagingType.SMS.toInt());
                    }

                    // SENT_TO_SERVER is set after the media type update, whichever branch ran.
                    KandyApplication
                            .getInstance()
                            .getImManager()
                            .updateChatMessageStatus(messageId.toString(),
                                    ChatMessage.MessageStatus.SENT_TO_SERVER);
                    // update status to SENT_TO_SERVER;
                    deliverResult(asyncFinished, true);
                }

                @Override
                public final void onRequestFailed(int errorCode, String errorMsg) {
                    LogManager.logger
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

                            DialogHelper.showMessageDialog(activity, null, errMsg);

                        } else {
                            LogManager.logger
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
                            .updateChatMessageStatus(messageId.toString(), ChatMessage.MessageStatus.FAILED);
                    deliverResult(asyncFinished, false);
                }
                });
            } else {
                CommHandler.getInstance().sendIm(kandyMessage, sendCallback(messageId, asyncFinished));
            }
        }
    }

    /**
     * The SDK content of an item: a sticker goes as custom properties (the names the receiving side
     * reads), a shared contact as a contact message (the SDK makes its vCard from the picked phone
     * contact), a location as a location message, an item with a local file as the picture, video,
     * voice or file message of its kind (the content types the receiving side reads back; its data,
     * the file's path, is no text to send), anything else as text.
     */
    private static MessageBase kandyContentOf(ChatMessageItem item) throws KandyGeneralException {
        if (item instanceof VcfMessageItem) {
            long contactId = Long.parseLong(((VcfMessageItem) item).getContactId());
            return new ContactMessageData(item.getMimeType(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
        }
        if (item instanceof StickerMessageItem) {
            StickerMessageItem sticker = (StickerMessageItem) item;
            Map<String, String> properties = new HashMap<>();
            properties.put("packageId", sticker.getPackageId());
            properties.put("stickerId", sticker.getStickerId());
            properties.put("contentUri", sticker.getContentUri());
            return MessageFactory.createMessageWithProperties(properties, item.getDisplayText(), item.getMimeType());
        }
        if (item instanceof ChatLocationMessageItem) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(((ChatLocationMessageItem) item).getLatitude());
            location.setLongitude(((ChatLocationMessageItem) item).getLongitude());
            return new LocationMessageData(item.getData(), location);
        }
        if (item.localFile != null) {
            switch (item.getMimeTypeGroup()) {
                case IMAGE:
                    return MessageFactory.createGroupImage(null, item.localFile);
                case VIDEO:
                    return new VideoMessageData(null, item.localFile);
                case AUDIO:
                    return new AudioMessageData(null, item.localFile);
                default:
                    return MessageFactory.createMediaMessage(null, item.localFile);
            }
        }
        return MessageFactory.createTextMessage(item.getData());
    }

    private static void deliverResult(@Nullable ValueCallback<Boolean> callback, boolean sent) {
        if (callback != null) {
            ValueHolder<Boolean> result = new ValueHolder<>();
            result.value = sent;
            callback.deliver(result);
        }
    }

    private OperationCallback sendCallback(final UUID messageId, @Nullable final ValueCallback<Boolean> asyncFinished) {
        return new OperationCallback() {
            @Override
            public void a() {
                updateChatMessageStatus(messageId.toString(), ChatMessage.MessageStatus.SENT_TO_SERVER);
                deliverResult(asyncFinished, true);
            }

            @Override
            public void a(int responseCode, String err) {
                LogManager.logger.error("IMManager.sendMessage: onRequestFailed: responseCode: " + responseCode + " err: " + err);
                updateChatMessageStatus(messageId.toString(), ChatMessage.MessageStatus.FAILED);
                deliverResult(asyncFinished, false);
            }
        };
    }

    /** Invites the contact to chat; the invite message's status follows the answer. */
    public void sendInvite(GsmContact contact, ChatMessageItem item) {
        com.ixroto.kandy.api.services.chats.SmsMessage invite = com.ixroto.kandy.api.services.chats.MessageFactory.createSmsMessage(
                contact.getUserId().getName(), item.getData());
        final UUID messageId = item.uuid;
        CommHandler.sendInvite(invite, new VoidCallback() {

                @Override
                public final void onResult() {
                    LogManager.logger
                            .debug("IMManager.sendInvite(...).new KandyResponseListener() {...}:onRequestSucceded: ");

                    KandyApplication
                            .getInstance()
                            .getImManager()
                            .updateChatMessageStatus(messageId.toString(),
                                    ChatMessage.MessageStatus.SENT_TO_SERVER);
                    // update status to SENT_TO_SERVER;
                }
    
                @Override
                public final void onRequestFailed(int errorCode, String errorMsg) {
                    LogManager.logger
                            .error((new StringBuilder())
                                    .append("IMManager.sendInvite(...).new KandyResponseListener() {...}:onRequestFailed: responseCode: ")
                                    .append(errorCode).append(" err: ").append(errorMsg).toString());

                    // The status is set to FAILED before any dialog, so it is recorded even if showing the
                    // dialog fails.
                    KandyApplication
                            .getInstance()
                            .getImManager()
                            .updateChatMessageStatus(messageId.toString(), ChatMessage.MessageStatus.FAILED);
        
                    // Only error code 5040 shows a dialog. The recent activity is passed as is and may be
                    // null.
                    if (errorCode == 5040) {
                        com.talsatix.helpers.DialogHelper.postAlertDialogWithResponse(KandyApplication.getInstance().getRecentActivity(),
                                KandyApplication.getInstance().getStringResource(R.string.invite_to_dnd_failed_title),
                                KandyApplication.getInstance().getStringResource(R.string.invite_to_dnd_failed_message),
                                R.string.ok_label, -1, false, null);
                    }
                }
        });
    }

    public void addMessage(ChatMessage message) {
        addEvent(message);
    }

    /** A service message (group management notice, conference invite) goes in as its record. */
    public void addMessage(com.talsatix.ChatMessage message) {
        addEvent(message.toEvent());
    }

    public void addEvent(com.talsatix.ChatMessage message) {
        addEvent(message.toEvent());
    }

    /** The event notifier stores the message unless its uuid is stored already, then tells its listeners. */
    public void addEvent(ChatMessage event) {
        try {
            KandyApplication.getInstance().getSettingsManager().addEvent(event);
        } catch (RuntimeException e) {
            LogManager.logger.error("ChatManager:addEvent failed " + e);
        }
    }

    public void updateChatMessageStatus(String uuid, ChatMessage.MessageStatus status) {
        getEventsTable().updateSingleMsgStatus(uuid, status, ChatAckStatus.OK);
        setChanged();
        notifyObservers(UUID.fromString(uuid));
    }

    public void updateChatMessageMediaType(String uuid, int mediaType) {
        synchronized (trackedMessages) {
            for (ChatMessage message : trackedMessages) {
                if (uuid.equals(message.getUuid())) {
                    message.setDeliveryRoute(mediaType);
                }
            }
        }
    }

    /** Keeps the message, so its status and transfer can be followed. */
    public void trackMessage(ChatMessage message) {
        if (!trackedMessages.contains(message)) {
            trackedMessages.add(message);
        }
    }

    public void deleteConversation(Buddy buddy) {
        ArrayList<UserId> users = new ArrayList<>();
        users.add(buddy.getUserId());
        getEventsTable().deleteConversations(users, null);
        refreshConversations();
    }

    public void deleteAllConversations() {
        getEventsTable().deleteConversations(new ArrayList<UserId>(), null);
        refreshConversations();
    }

    public void refreshConversations() {
        KandyApplication.getInstance().getSettingsManager().notifyEventsDeleted();
    }

    /** Fetches what the server holds for the user since the last sync. */
    public void pullPendingMessages() {
        KandyApplication.getInstance().requestSyncEvents();
    }

    public static void markAsRead(ArrayList<UUID> messageIds) {
        CommHandler.markMessagesAsRead(messageIds, null);
    }

    /** A message that was not accepted as sent shows why. */
    public static void reportAckStatus(ChatAckStatus ackStatus) {
        LogManager.logger.warn("ChatManager:reportAckStatus " + ackStatus);
        if (ackStatus == ChatAckStatus.SERVICE_DENIED_DUE_TO_BILLING_ISSUES
                || ackStatus == ChatAckStatus.USER_DOES_NOT_HAVE_ENOUGH_CREDIT_TO_PREFORM_THIS_ACTION) {
            Activity activity = KandyApplication.getInstance().getRecentActivity();
            if (activity != null) {
                DialogHelper.showMessageDialog(activity, null, activity.getString(R.string.fring_out_credit_msg));
            }
        }
    }

    // ---------------------------------------------------------------- receiving (MessageListener)

    /**
     * A message the server delivered, live or fetched by history sync, is stored as its timeline
     * record (a row whose uuid is stored already is left as it is). The user's own messages that
     * history returns come back as outgoing rows of their conversation.
     */
    @Override
    public void onMessageProgress(MessageRecord record, AddressType destinationType) {
        ChatMessageItem item = ChatMessageItem.fromMessage(record);
        UserId sender = senderOf(record);
        if (item == null || sender == null || record.getFrom() == null) {
            LogManager.logger.warn("ChatManager:onMessageProgress: no content or address in " + record.getUuid());
            return;
        }
        boolean outgoing = isOwn(sender);
        UserId peer = conversationOf(record);
        ChatMessage message = ChatMessage.createMessage(ContactFactory.resolveContact(peer, null), item.getDisplayText(), item.getMimeTypeGroup());
        message.toContentValues().put("data", item.toJsonString()); // its row keeps the content; it shows its text, as parseFromCursor reads it back
        message.setContent(item);
        message.setUuid(record.getUuid().toString());
        message.setTimestamp(new Date(record.getTimestamp() > 0 ? record.getTimestamp() : System.currentTimeMillis()));
        message.setIncoming(!outgoing);
        message.setStatus((outgoing ? ChatMessage.MessageStatus.SENT_TO_SERVER : ChatMessage.MessageStatus.INITIAL).toInt());
        // A text from the peer whose chat is in front (CommHandler disabled, its user id the peer) is read there.
        boolean unread = !outgoing && (CommHandler.getInstance().isEnabled() || !peer.equals(CommHandler.getInstance().getUserId()));
        message.setUnreadFlag(unread);
        // A new unread incoming message is notified; one fetched again by history sync is not.
        message.setNotified(unread && !record.isDelivered());
        if (destinationType == AddressType.GROUP) {
            message.setUserId2(sender);
            message.setDisplayName2(ContactFactory.resolveContact(sender, null).getName());
            ((GsmContact) message.getBuddy()).buildFromUserId(peer); // the group's name, as the conversation list shows it
            message.setDisplayName(message.getBuddy().getName());
            // a group this device does not know yet (its conversation came with history sync, whose
            // group events only make notices) is fetched and stored, as a live group event has it
            if (!((com.talsatix.db.GroupsTable) KandyApplication.getInstance().getDataBase().getTable("Groups_Table")).groupExists(peer.getName())) {
                GroupManager.getInstance().getGroupById(peer, new StatusListener() {
                    @Override
                    public void onUpdate(GroupRecord group) {
                        GroupManager.getInstance().updateGroupTable(group, true, true);
                    }

                    @Override
                    public void onErrorMessage(int code, String err) {
                        LogManager.logger.error("ChatManager:onMessageProgress: group " + peer + " not fetched: " + err);
                    }
                });
            }
        } else {
            message.setDisplayName(message.getBuddy().getName()); // named as the chat title names the contact
        }
        LogManager.logger.debug("ChatManager:onMessageProgress: " + record.getUuid() + " in " + peer + (outgoing ? " (own)" : ""));
        addMessage(message);
        // a message delivered now (not from history) is taken as received when chat acks are on
        if (!outgoing && !record.isDelivered() && KandyGlobalSettings.getInstance().isChatAckEnabled()) {
            CommHandler.sendImAck(new ArrayList<KandyEventInfo>(Collections.singletonList(record)), null);
        }
    }

    /** The media file of a received message is on the device: its row keeps and shows it. */
    @Override
    public void onMediaDownloaded(MessageRecord record, Uri file) {
        ChatMessageItem item = ChatMessageItem.fromMessage(record);
        if (item != null && senderOf(record) != null && record.getFrom() != null) {
            getEventsTable().updateCachedMessage(item.uuid.toString(), item.toJsonString());
            getEventsTable().notifyMessageUpdated(conversationOf(record).getName(), item);
        }
    }

    /** The sender of a received message (the SDK record names its sender getTo()); null if it has none. */
    @Nullable
    private static UserId senderOf(MessageRecord record) {
        UserUri sender = record.getTo();
        return sender == null ? null : UserIdConverter.fromKandyRecord(ApiAdapters.record(sender), record.getMessageType());
    }

    private static boolean isOwn(UserId sender) {
        return sender.getName().equals(KandyApplication.getInstance().getUsername());
    }

    /** The conversation a received message belongs to: its group, the other user, or for the user's own message its recipient. */
    private static UserId conversationOf(MessageRecord record) {
        UserId sender = senderOf(record);
        boolean toDestination = record.getFrom().getType() == AddressType.GROUP || isOwn(sender);
        return toDestination ? UserIdConverter.fromKandyRecord(record.i(), record.getMessageType()) : sender;
    }

    @Override
    public void onMessageStatusChanged(MessageRecord record, MessageStatusInfo progress) {
        LogManager.logger.debug("ChatManager:onMediaProgress: " + record.getUuid() + " " + progress);
    }

    @Override
    public void onMessageFailed(MessageRecord record, int code, String reason) {
        LogManager.logger.warn("ChatManager:onMediaDownloadFailed: " + record.getUuid() + " " + code + " " + reason);
    }

    /** Another user started or stopped typing to the user or to one of the user's groups. */
    @Override
    public void onMessageReceived(TypingIndicationItem item, UserUri sender, UserUri destination) {
        if (sender != null && destination != null) {
            TypingManager.getInstance().setUserTyping(ApiAdapters.record(sender), ApiAdapters.record(destination),
                    item.getState() == TypingState.TYPING);
        }
    }

    /** Delivered receipts of the user's messages. */
    @Override
    public void onMessagesSent(List<ChatDeliveredReceipt> receipts) {
        for (ChatDeliveredReceipt receipt : receipts) {
            updateChatMessageStatus(receipt.getUuid().toString(), ChatMessage.MessageStatus.DELIVERED);
        }
    }

    /** Read receipts of the user's messages. */
    @Override
    public void onMessagesRead(List<ChatReadReceipt> receipts) {
        for (ChatReadReceipt receipt : receipts) {
            updateChatMessageStatus(receipt.getUuid().toString(), ChatMessage.MessageStatus.READ);
        }
    }

    // ---------------------------------------------------------------- transfers

    public boolean isTransferring(UUID uuid) {
        return uuid != null && transfers.containsKey(uuid);
    }

    public int getProgress(UUID uuid) {
        Integer progress = transfers.get(uuid);
        return progress != null ? progress : 0;
    }

    private void setProgress(UUID uuid, int progress) {
        setProgress(uuid, progress, false);
    }

    /** Tells the observers (the chat's rows) of the transfer's state, as a MediaTransferState. */
    private void setProgress(UUID uuid, int progress, boolean failed) {
        if (progress >= 100) {
            transfers.remove(uuid);
            transferSyncs.remove(uuid);
        } else {
            transfers.put(uuid, progress);
        }
        setChanged();
        notifyObservers(new MediaTransferState(uuid, progress >= 100 && !failed, failed));
    }

    /** Uploads the file of the item; returns the key the server gave it, or null. */
    public Object uploadFile(ChatMessageItem item, File file) {
        HttpFileSync sync = new HttpFileSync();
        transferSyncs.put(item.uuid, sync);
        setProgress(item.uuid, 0);
        boolean failed = false;
        try {
            HttpFileSync.FileSyncResult result = sync.upload(item, file);
            item.contentUri = result.contentKey;
            item.serverThumbnailUri = result.thumbnailKey;
            return result.contentKey;
        } catch (Exception e) {
            LogManager.logger.error("ChatManager:uploadFile failed " + e);
            failed = true;
            return null;
        } finally {
            setProgress(item.uuid, 100, failed);
        }
    }

    /** Downloads the server file with the key into the file; returns its path, or null. */
    public String fetchFile(File file, String key) {
        try {
            new HttpFileSync().download(key, file);
            return file.getAbsolutePath();
        } catch (Exception e) {
            LogManager.logger.error("ChatManager:fetchFile failed " + e);
            return null;
        }
    }

    public void startDownload(ChatMessageItem item, Object sender, @Nullable Runnable done) {
        downloadContent(item, sender instanceof UserId ? (UserId) sender : null, done);
    }

    /** Downloads the content of the item in the background into the sender's folder. */
    public void downloadContent(final ChatMessageItem item, @Nullable final UserId sender, @Nullable final Runnable done) {
        if (isTransferring(item.uuid)) {
            return;
        }
        final HttpFileSync sync = new HttpFileSync();
        transferSyncs.put(item.uuid, sync);
        setProgress(item.uuid, 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String folder = getUserFolder(sender != null ? sender.getName() : "");
                File file = getMediaFile(item.uuid.toString(), folder);
                boolean failed = false;
                try {
                    sync.download(item.contentUri, file);
                    item.localFile = Uri.fromFile(file);
                    item.setData(file.getAbsolutePath());
                    getEventsTable().updateCachedMessage(item.uuid.toString(), item.toJsonString());
                    getEventsTable().notifyMessageUpdated(sender != null ? sender.getName() : null, item);
                } catch (Exception e) {
                    LogManager.logger.error("ChatManager:downloadContent failed " + e);
                    failed = true;
                }
                setProgress(item.uuid, 100, failed);
                if (done != null) {
                    done.run();
                }
            }
        }, "ChatDownload").start();
    }

    public void downloadMedia(ChatMessageItem item, UserId sender, final com.ixroto.kandy.api.services.events.DownloadCallback callback) {
        downloadContent(item, sender, null);
    }

    public void cancelTransfer(ChatMessageItem item) {
        HttpFileSync sync = transferSyncs.get(item.uuid);
        if (sync != null) {
            try {
                sync.cancel();
            } catch (Exception e) {
                LogManager.logger.warn("ChatManager:cancelTransfer " + e);
            }
        }
        getEventsTable().updateSingleMsgStatus(item.uuid.toString(), ChatMessage.MessageStatus.MEDIA_TRANSFER_CANCELED, ChatAckStatus.OK);
        setProgress(item.uuid, 100, true);
    }

    // ---------------------------------------------------------------- images and files

    public static BitmapLruCache getImageCache() {
        return imageCache;
    }

    public BitmapLruCache getThumbnailCache() {
        return thumbnailCache;
    }

    public static String sanitizeName(String name) {
        return name == null ? "" : name.replaceAll("[^A-Za-z0-9._@+-]", "_");
    }

    public static String formatUserName(String name) {
        return sanitizeName(name);
    }

    public static String buildImageCacheKey(String uuid, String userName) {
        return userName + "/" + uuid;
    }

    /** The folder of the user's chat files. */
    public static String getUserFolder(String userName) {
        File folder = new File(FileHelper.getAppMainFolder(), sanitizeName(userName));
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public static String getThumbnailFolder(String userName) {
        File folder = new File(getUserFolder(userName), "thumbnails");
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public static File getMediaFile(String uuid, String folder) {
        File dir = new File(folder);
        if (!dir.isAbsolute()) {
            dir = new File(FileHelper.getAppMainFolder(), folder);
        }
        dir.mkdirs();
        return new File(dir, uuid);
    }

    public static File getThumbnailFile(String uuid, String folder) {
        return getMediaFile(uuid + "_thumb.jpg", folder);
    }

    /** The stored profile thumbnail of the user. */
    public static File getThumbnailFile(String userName) {
        return getThumbnailFile(sanitizeName(userName), "avatars");
    }

    /** The power-of-two sample size that brings the image within 1024 pixels a side. */
    public static int getSampleSize(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = null;
        try {
            in = KandyApplication.getInstance().getResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            LogManager.logger.warn("ChatManager:getSampleSize " + e);
        } finally {
            FileHelper.closeQuietly(in);
        }
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > 1024) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /** Writes the thumbnail and returns its path; null when it could not be written. */
    public static String saveThumbnail(String uuid, Bitmap bitmap, String folder) {
        File file = getThumbnailFile(uuid, folder);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            LogManager.logger.error("ChatManager:saveThumbnail failed " + e);
            return null;
        } finally {
            FileHelper.closeQuietly(out);
        }
    }

    public static String getUriScheme(Uri uri) {
        return uri.getScheme();
    }

    public static Uri resolveUri(Uri uri) {
        String path = getFilePath(uri);
        return path != null ? Uri.fromFile(new File(path)) : uri;
    }

    /** The file behind the uri; null when the provider does not tell it. */
    public static String getFilePath(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = KandyApplication.getInstance().getResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            LogManager.logger.warn("ChatManager:getFilePath " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static String getFilePath(Uri uri, ChatMessageItem.MediaType mediaType) {
        return getFilePath(uri);
    }

    public static String getMimeType(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return KandyApplication.getInstance().getResolver().getType(uri);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    public static Bitmap getBitmap(Uri uri) {
        String path = getFilePath(uri);
        return path != null ? BitmapFactory.decodeFile(path) : null;
    }

    /** The rotation in degrees that the image's EXIF data asks for. */
    public static int getOrientation(Uri uri) {
        String path = getFilePath(uri);
        if (path == null) {
            return 0;
        }
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static int getImageRotation(Uri uri) {
        return getOrientation(uri);
    }
}
