/*
 * Handles media-bearing chat messages in two stages. onResult makes sure image and video messages
 * have a thumbnail, downloading one when the local thumbnail file is missing. notifyListener then
 * tells the listener about the message and makes sure the full media file is present, downloading
 * it when needed. The listener is notified either from onResult directly or from the thumbnail
 * download callback, never both. Progress, completion and failure of the media download update the
 * MediaMessage's state and metadata and are relayed to the listener when one is given.
 */
package com.ixroto.kandy.events.model;

import android.net.Uri;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.events.UriCallback;
import com.ixroto.kandy.api.services.chats.ContentType;
import com.ixroto.kandy.api.services.chats.MediaSize;
import com.ixroto.kandy.api.services.chats.MessageBase;
import com.ixroto.kandy.api.services.chats.MessageListener;
import com.ixroto.kandy.api.services.chats.MessageStatusInfo;
import com.ixroto.kandy.api.services.chats.UploadStatus;
import com.ixroto.kandy.chat.service.ChatCoreService;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.message.file.ProgressTracker;
import com.ixroto.kandy.chat.message.content.ChatMessage;
import com.ixroto.kandy.chat.message.content.MediaMessage;

import java.io.File;

/**
 * Manage the logic on handle media type messages
 */
public final class FileMessageHandler extends MessageHandler {

    /**
     * Only IMAGE and VIDEO bodies count as media here; other types that MessageHandler routes
     * here, such as FILE or AUDIO, skip the thumbnail stage and go straight to notifyListener.
     */
    @Override
    public final void onResult(final ChatMessage chatMessage,
                             final MessageListener listener) {
        boolean preDownload = false;
        boolean isImage = ContentType.IMAGE.equals(chatMessage.getBody().getContentType());
        boolean isMedia = isImage;
        isMedia |= ContentType.VIDEO.equals(chatMessage.getBody().getContentType());

        // Pre-Download and load the thumbnail
        if (chatMessage.getUuid() != null) {
            KandyLog.logDebug("KandyFileMessageHandler",
                    "handleKandyChatMessage: "
                            + chatMessage.getUuid().toString());
        }

        if (isMedia) {

            // The thumbnail uri is first pointed at the expected local thumbnail file, so the
            // existence check below tests that path; a successful download replaces this uri with
            // the downloaded one.
            ChatCoreService chatCoreService = ChatCoreService.getInstance();
            File file = chatCoreService.getMediaFile(chatMessage, true);
            Uri fileUri = Uri.fromFile(file);
            ((MediaMessage) chatMessage.getBody()).setThumbnailUri(fileUri);

            // When preDownload is true the thumbnail is already on disk, so no download starts and
            // the listener is notified at the end of this method instead.
            preDownload = mediaFileExists(chatMessage, true);
            // Download the thumbnail only if it does not exist yet
            if (!preDownload) {
                // For both Image and Video message download thumbnail bitmap
                MediaSize mediaSize = Kandy.getPresenceService().getMessageService().getSettings().getSize();
                // The thumbnail size comes from the message service settings; from here on the
                // listener is notified only from this callback, on success or on failure.
                KandyCore.getInstance().getComponents()
                        .getChatService()
                        .downloadMediaThumbnail(chatMessage,
                                mediaSize,
                                new UriCallback() {

                                    @Override
                                    public void onUri(Uri uri) {
                                        KandyLog.logDebug("KandyMessageHandler", "onRequestSucceded: fileUri: " + uri);
                                        ((MediaMessage) chatMessage.getBody()).setThumbnailUri(uri);
                                        FileMessageHandler.this.notifyListener(chatMessage, listener);
                                    }

                                    @Override
                                    public void handleEvent(int error, String reason) {
                                        String errorString = "Failed to downlaod image thumnbnail with error: " + reason;
                                        KandyLog.logError("KandyMessageHandler", "onRequestFailed: " + errorString);
                                        // No file to show
                                        ((MediaMessage) chatMessage.getBody()).setThumbnailUri(null);
                                        // The listener is notified even after a failed thumbnail
                                        // download, with the thumbnail uri cleared so that it
                                        // points at no missing file.
                                        FileMessageHandler.this.notifyListener(chatMessage, listener);
                                    }

                                    @Override
                                    public void onMessage(MessageStatusInfo progress) {
                                        // Thumbnail progress is only logged and is not relayed to
                                        // the listener.
                                        KandyLog.logDebug(
                                                "KandyMessageHandler",
                                                "onProgressUpdate: progress: "
                                                        + progress);
                                    }

                                });
            }
        }
        // Notify listener if there is no need in pre download -
        // only when it is not expected to get thumbnail via the callback
        if (preDownload || !isMedia) {
            notifyListener(chatMessage, listener);
        }
    }

    /**
     * Adds the media-file stage to the base notification: the base onMessageProgress call runs
     * first, then the local file uri is set and the full file is downloaded if it is missing.
     */
    @Override
    protected final void notifyListener(final ChatMessage chatMessage,
                                  final MessageListener listener) {
        super.notifyListener(chatMessage, listener);

        // Set the local file uri
        MessageBase mediaBase = chatMessage.getBody();
        ChatCoreService chatCoreService = ChatCoreService.getInstance();
        // Passing false gives the full-media path, unlike the thumbnail path used in onResult;
        // because this uri is set before mediaFileExists runs, the uri it checks is never null.
        File file = chatCoreService.getMediaFile(chatMessage, false);
        Uri fileUri = Uri.fromFile(file);
        ((MediaMessage) mediaBase).setUri(fileUri);

        boolean exists = mediaFileExists(chatMessage, false);
        // Passed to downloadMedia; it is always false here.
        boolean downloadWarnningAllowed = false;
        if (!exists) {
            // The UUID may be null on this path, as in onResult, so it is logged without toString().
            KandyLog.logDebug("KandyFileMessageHandler",
                    "downloadMediaIfNeeded: "
                            + chatMessage.getUuid());
            final MediaMessage mediaMessage = (MediaMessage) mediaBase;
            KandyCore.getInstance().getComponents()
                    .getChatService()
                    .downloadMedia(chatMessage,
                            downloadWarnningAllowed,
                            new UriCallback() {

                                @Override
                                public void onUri(Uri uri) {
                                    KandyLog.logDebug(
                                            "KandyMessageHandler",
                                            "mdeiaFileDownloadProgressListener Download succeed for message with uuid: "
                                                    + chatMessage.getUuid());
                                    ((MediaMessage) chatMessage.getBody()).setUri(uri);
                                    // On success the downloaded uri is stored and the state is set
                                    // to COMLETED before the listener is told, so a listener
                                    // reading the message sees the final state.
                                    mediaMessage.getState().setState(UploadStatus.COMLETED);
                                    if (listener != null) {
                                         listener.onMediaDownloaded(chatMessage, uri);
                                    }
                                }

                                @Override
                                public void handleEvent(int error, String failReason) {
                                    String errorString = "Failed to downlaod image thumnbnail with error: " + failReason;
                                    KandyLog.logDebug(
                                            "KandyMessageHandler",
                                            "mdeiaFileDownloadProgressListener Download failed for message with uuid: "
                                                    + chatMessage.getUuid() + "err:" + errorString);
                                    // On failure the state is set to FAILED, and the listener gets
                                    // code 20000 with the error text.
                                    mediaMessage.getState().setState(UploadStatus.FAILED);
                                    if (listener != null) {
                                        listener.onMessageFailed(chatMessage, 20000, errorString);
                                    }
                                }

                                @Override
                                public void onMessage(MessageStatusInfo progress) {
                                    KandyLog.logDebug(
                                            "KandyMessageHandler",
                                            "mdeiaFileDownloadProgressListener Downloaded "
                                                    + progress + "% for message with uuid: "
                                                    + chatMessage.getUuid());
                                    // Each progress update is cast to ProgressTracker and stored
                                    // as the message metadata before it is relayed, so the message
                                    // carries the latest progress.
                                    mediaMessage.setMetadata((ProgressTracker) progress);
                                    if (listener != null) {
                                        listener.onMessageStatusChanged(chatMessage, progress);
                                    }
                                }

                            });
        } else {
            // Nothing is downloaded when the file exists, because the uri set above already points
            // at it.
            KandyLog.logDebug("KandyFileMessageHandler",
                    "downloadMediaIfNeeded: "
                            + chatMessage.getUuid().toString()
                            + " already exist no need to download");
        }
    }

}
