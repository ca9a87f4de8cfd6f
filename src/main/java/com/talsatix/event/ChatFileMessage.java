/*
 * Models a chat message that carries a file attachment on the timeline. A static table maps
 * lowercase file extensions to document icons. When the class loads, the table is also turned into
 * an array of the MIME types that the platform MimeTypeMap knows for those extensions. getType
 * picks one of the file event types from the status, the direction, whether a local path is set
 * and whether a server thumbnail URI is set. startAction checks storage permissions and that the
 * local file still exists, then opens it in an external viewer through a content URI; subtitle and
 * label show the file name with a formatted size.
 */
package com.talsatix.event;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.talsatix.Buddy;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.chat.ChatMessageItem;
import com.talsatix.helpers.FileHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.talsatix.util.PermissionUtils;
import com.tortanor.ui.BaseKandyActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public final class ChatFileMessage extends ChatMessage {
    /**
     * Keys are lowercase extensions without a dot. getIconForExtension lowercases its input before
     * the lookup, but hasIconForExtension does not. apk maps to the same drawable that is used as
     * the fallback for unmapped extensions.
     */
    static HashMap<String, Integer> EXTENSION_ICONS = new HashMap<>();
    /**
     * Filled once by the static block below, in HashMap key order rather than insertion order. It
     * holds only the types MimeTypeMap resolves, so it can be shorter than EXTENSION_ICONS. No
     * de-duplication is done, so if two extensions share a type, that type appears twice.
     */
    static String[] MIME_TYPES;

    static {
        EXTENSION_ICONS.put("wav", R.drawable.document_audio);
        ChatFileMessage.EXTENSION_ICONS.put("mp3", R.drawable.document_audio);
        ChatFileMessage.EXTENSION_ICONS.put("ogg", R.drawable.document_audio);
        ChatFileMessage.EXTENSION_ICONS.put("doc", R.drawable.document_doc);
        ChatFileMessage.EXTENSION_ICONS.put("docx", R.drawable.document_doc);
        ChatFileMessage.EXTENSION_ICONS.put("pdf", R.drawable.document_pdf);
        ChatFileMessage.EXTENSION_ICONS.put("ppt", R.drawable.document_ppt);
        ChatFileMessage.EXTENSION_ICONS.put("pptx", R.drawable.document_ppt);
        ChatFileMessage.EXTENSION_ICONS.put("txt", R.drawable.document_txt);
        ChatFileMessage.EXTENSION_ICONS.put("json", R.drawable.document_txt);
        ChatFileMessage.EXTENSION_ICONS.put("xml", R.drawable.document_txt);
        ChatFileMessage.EXTENSION_ICONS.put("xls", R.drawable.document_xls);
        ChatFileMessage.EXTENSION_ICONS.put("xlsx", R.drawable.document_xls);
        ChatFileMessage.EXTENSION_ICONS.put("apk", R.drawable.document_unknowen);
        final ArrayList<String> mimeTypeList = new ArrayList<String>(ChatFileMessage.EXTENSION_ICONS.size());
        for (String extension : ChatFileMessage.EXTENSION_ICONS.keySet()) {
            final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // Extensions that the platform map does not know return null and are skipped, so the
            // array never contains null entries.
            if (mime != null) mimeTypeList.add(mime);
        }
        ChatFileMessage.MIME_TYPES = mimeTypeList.toArray(new String[mimeTypeList.size()]);
    }

    public ChatFileMessage() {
    }

    public ChatFileMessage(final Buddy buddy, final String content) {
        super(buddy, content);
    }

    public ChatFileMessage(final Buddy buddy, final String content, final Date timeNow, final boolean incoming, final int status, final String uuid, final TServiceId serviceId2) {
        super(buddy, content, timeNow, incoming, status, uuid, serviceId2);
    }

    /**
     * With no content, the plain incoming or outgoing chat type is returned. A failed or expired
     * message shows the thumbnail form when incoming and the full file form when outgoing. With a
     * local path, an incoming message shows the full file. An outgoing message shows the full file
     * only once serverThumbnailUri is set, otherwise the thumbnail form. Without a path, both
     * directions use the thumbnail form. For example, an outgoing PENDING file with a path but no
     * server thumbnail URI gives CHAT_OUTGOING_FILE_THUMBNAIL.
     */
    @Override
    public final EventType getType() {
        if (this.content == null) return this.getEventType();

        if (this.status == MessageStatus.FAILED || this.status == MessageStatus.EXPIRED) {
            return (this.isIncoming2()) ? EventType.CHAT_INCOMING_FILE_THUMBNAIL : EventType.CHAT_OUTGOING_FILE;
        }

        if (this.content.getData() != null) {
            return (this.isIncoming2()) ? EventType.CHAT_INCOMING_FILE : ((this.content.serverThumbnailUri != null) ? EventType.CHAT_OUTGOING_FILE : EventType.CHAT_OUTGOING_FILE_THUMBNAIL);
        }
        return (this.isIncoming2()) ? EventType.CHAT_INCOMING_FILE_THUMBNAIL : EventType.CHAT_OUTGOING_FILE_THUMBNAIL;
    }

    /**
     * Each failure path ends the method early. A missing permission or missing content is only
     * logged; a deleted file or a file no app can open shows a long toast.
     */
    @Override
    public final void startAction(final BaseKandyActivity ctx) {
        final String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
        // When the permissions are missing, the helper is given request code 5557 and the method
        // stops. Nothing here waits for the user's answer, so opening the file needs a new call.
        final boolean isPermissionGranted = PermissionUtils.checkAndRequestPermissions(ctx, permissions, 5557);
        if (!isPermissionGranted) {
            LogManager.logger.error("ChatFileEvent::activate: no file storage permission");
            return;
        }

        final ChatMessageItem content = this.getContent();

        if (content == null || (TextUtils.isEmpty(content.getData()))) {
            LogManager.logger.error("ChatFileEvent::activate: no file item was found");
            return;
        }

        // The stored path can name a file removed since the message was saved, so existence is
        // checked before any URI is built.
        if (!FileHelper.fileExists(getContent().getData())) {
            final String errMsg = ctx.getResources().getString(R.string.time_line_activity_file_has_been_deleted_text);
            Toast.makeText(ctx, errMsg, Toast.LENGTH_LONG).show();
            return;
        }

        final Intent intent = new Intent("android.intent.action.VIEW");
        // A file-provider URI is passed instead of a raw path, and the read-grant flag added next
        // lets the receiving app read it. The content's MIME type decides which viewers match.
        intent.setDataAndType(FileHelper.toFileProviderUri(new File(content.getData())), content.getMimeType());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // resolveActivity returns null when no installed app accepts this URI and type. Starting
        // the intent in that case would throw ActivityNotFoundException, so the user gets a toast
        // instead.
        if (intent.resolveActivity(ctx.getPackageManager()) == null) {
            LogManager.logger.error("ChatFileEvent::activate: can not open file " + content.getData());
            final String msg = ctx.getResources().getString(R.string.time_line_activity_file_can_not_be_open_text);
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
            return;
        }
        LogManager.logger.debug("ChatFileEvent::activate: open file " + content.getData());
        ctx.startActivity(intent);
    }

    /**
     * Without content or with an empty contentName, the generic file string is returned. Otherwise
     * the result is the name, a line break, and mediaLength in parentheses as formatted by
     * Formatter for the current locale. For example, report.pdf gives report.pdf on the first line
     * and its size on the second.
     */
    @Override
    public final String getSubtitle() {
        if (this.content == null || TextUtils.isEmpty(this.content.contentName)) {
            return KandyApplication.getInstance().getStringResource(R.string.message_log_file_text);
        }

        // Adding the size
        final String fileSize = Formatter.formatFileSize(KandyApplication.getInstance().getAppContext(), this.content.mediaLength);

        // Returning the String
        return String.format("%s\n(%s)", this.content.contentName, fileSize);
    }

    /**
     * The label uses the same name-and-size text as the subtitle, so both change together.
     */
    @Override
    public final CharSequence getLabel() {
        return this.getSubtitle();
    }

    @Override
    public final int getIconRes() {
        return R.drawable.call_log_document;
    }

    @Override
    public final boolean canMerge() {
        return false;
    }

    @Override
    @NonNull
    public final ContactListAdapter.DisplayMode getAddressBookFilter() {
        return ContactListAdapter.DisplayMode.FRING_CONTACTS;
    }

    /**
     * Returns the icon for an extension, matched case-insensitively, and falls
     * back to document_unknowen for null or unmapped input.
     */
    public static int getIconForExtension(String extension) {
        if (extension != null) {
            final Integer iconRes = ChatFileMessage.EXTENSION_ICONS.get(extension.toLowerCase());
            if (iconRes != null) return iconRes;
        }
        return R.drawable.document_unknowen;
    }

    /**
     * Returns the shared static array itself, not a copy, so a caller that writes into it changes
     * what every later caller sees.
     */
    public static String[] getMimeTypes() {
        return ChatFileMessage.MIME_TYPES;
    }

    /**
     * Case-sensitive, unlike getIconForExtension, so "PDF" returns false while "pdf" returns true.
     */
    public static boolean hasIconForExtension(final String ext) {
        return ChatFileMessage.EXTENSION_ICONS.containsKey(ext);
    }

    @Override
    public final boolean isEditable() {
        return true;
    }
}
