/*
 * Entry point for an incoming chat message. onResult drops messages without a body, sends
 * media-like content types to a new FileMessageHandler, and notifies the listener directly for all
 * other types. FileMessageHandler reuses mediaFileExists and overrides notifyListener, so both
 * classes share the same existence check and base notification.
 */
package com.ixroto.kandy.events.model;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.MessageBase;
import com.ixroto.kandy.api.services.chats.MessageListener;
import com.ixroto.kandy.chat.message.content.ChatMessage;
import com.ixroto.kandy.chat.message.content.MediaMessage;
import com.ixroto.kandy.port.storage.FileSystem;

import java.io.File;

/**
 * Dispatches incoming chat messages, media messages go to the file message handler
 */
public class MessageHandler implements ContactCallback {

    @Override
    public void onResult(ChatMessage chatMessage,
                             MessageListener listener) {
        KandyLog.logDebug("KandyMessageHandler",
                "handleKandyChatMessage: message: " + chatMessage);
        Boolean isMedia = false;

        MessageBase messageItem = chatMessage.getBody();
        // A message without a body is logged and dropped without any listener call; the warning
        // toast appears only when the log level is 5.
        if (messageItem == null) {
            KandyLog.logError("KandyMessageHandler",
                    "handleKandyChatMessage: media item is null ");
            Kandy.getNotificationService();
            if (KandyLog.getLogLevel() == 5) {
                // A Toast needs a thread with a looper, so it is posted to the main looper rather
                // than created on the calling thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(Kandy.getContext(),
                                "WRONG message format recieved",
                                Toast.LENGTH_LONG).show();

                    }
                });
            }
            return;
        }
        // CONTACT and UNKNOWN are grouped with the file types here, so they also go through
        // FileMessageHandler.
        switch (messageItem.getContentType()) {
            case FILE:
            case VIDEO:
            case IMAGE:
            case CONTACT:
            case AUDIO:
            case VOICEMAIL:
            case UNKNOWN:
                isMedia = true;
                break;
            default:
                break;
        }

        if (isMedia) {
            // A new handler is created for each message; it has no fields, so nothing carries over
            // between messages.
            FileMessageHandler fileMessageHandler = new FileMessageHandler();
            fileMessageHandler.onResult(chatMessage, listener);
        } else {
            notifyListener(chatMessage, listener);
        }
    }

    /**
     * Check media file exists.
     *
     * @param chatMessage the message item - represent a media
     * @param upload      whether to check the thumbnail uri instead of the file uri
     * @return true if the referenced file exists
     */
    protected static boolean mediaFileExists(final ChatMessage chatMessage,
                                             boolean upload) {
        boolean ret = false;


        Uri uri;
        // A true upload flag checks the thumbnail uri; a false flag checks the full file uri.
        if (upload) {
            FileSystem.getInstance();
            // Check the thumbnail uri
            uri = ((MediaMessage) chatMessage.getBody()).getThumbnailUri();
        } else {
            // Check the file uri
            uri = ((MediaMessage) chatMessage.getBody()).getUri();
            // A message whose file uri is not set yet counts as having no file.
            if (uri == null) {
                return false;
            }
            FileSystem.getInstance();
        }
        File file = FileSystem.getFileFromUri(uri);
        if (file.exists()) {
            // Great we have the file
            ret = true;
        }

        return ret;
    }

    /**
     * Notify the listener about the incoming message
     */
    protected void notifyListener(final ChatMessage chatMessage, MessageListener listener) {
        if (listener != null) {
            // The sender's type is passed along with the message; with a null listener nobody is
            // notified.
            listener.onMessageProgress(chatMessage, chatMessage.getFrom().getType());
        }
    }
}
