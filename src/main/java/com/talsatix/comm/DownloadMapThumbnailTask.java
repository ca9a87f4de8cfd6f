/*
 * Fetches the map thumbnail of the first ChatLocationMessageItem on a background thread, passing
 * the item's sender to downloadThumbnail. onPostExecute only logs that the task finished.
 */
package com.talsatix.comm;

import android.os.AsyncTask;

import com.talsatix.chat.ChatLocationMessageItem;
import com.talsatix.log.LogManager;

public final class DownloadMapThumbnailTask extends AsyncTask<ChatLocationMessageItem, Void, ChatLocationMessageItem> {

    @Override
    protected final ChatLocationMessageItem doInBackground(ChatLocationMessageItem... params) {
        ChatLocationMessageItem messageItem = params[0];
        messageItem.downloadThumbnail(messageItem.sender);
        return messageItem;
    }

    @Override
    protected final void onPostExecute(ChatLocationMessageItem messageItem) {
        LogManager.logger.debug("DownloadMapThumbnailTask:onPostExecute");
    }
}
