/*
 * Imports content that another app shared with SEND or SEND_MULTIPLE into a TimeLineActivity,
 * working on a background thread. Plain text with a non-empty EXTRA_TEXT is placed in the compose
 * field, and every other shared type is handled as media. Media stream URIs go through
 * ChatManager, are turned into media entries on the UI thread by the activity's handleSharedUri,
 * and are handed to its RichMessageHelper. When nothing usable remains, or the helper rejects the
 * list, a toast is shown and the activity finishes.
 */
package com.tortanor.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.talsatix.ChatManager;
import com.talsatix.R;
import com.talsatix.log.LogManager;
import com.talsatix.dto.BaseMediaDTO;
import com.talsatix.util.PermissionUtils;

import java.util.ArrayList;

/** Handles text and media shared into the chat screen through SEND / SEND_MULTIPLE intents. */
final class IntentShareTask implements Runnable {
    /**
     * Reached only through its package-private members mChatTextInput, pendingShareIntent,
     * mRichMessageHelper and handleSharedUri.
     */
    final TimeLineActivity activity;
    final Intent intent;

    IntentShareTask(TimeLineActivity timeLineActivity, Intent intent) {
        this.activity = timeLineActivity;
        this.intent = intent;
    }

    @Override
    public final void run() {
        // Any action other than SEND or SEND_MULTIPLE is ignored. text/plain without text, or with
        // empty text, falls through to media handling.
        String action = this.intent.getAction();
        String type = this.intent.getType();
        if ("android.intent.action.SEND".equals(action) || "android.intent.action.SEND_MULTIPLE".equals(action)) {
            if ("text/plain".equals(type) && !TextUtils.isEmpty(this.intent.getStringExtra("android.intent.extra.TEXT"))) {
                final String sharedText = this.intent.getStringExtra("android.intent.extra.TEXT");
                String destination = this.intent.getStringExtra("address");
                LogManager.debug("TimeLineActivity:handleTextSharing: destination: " + destination + " sharedText: " + sharedText);
                if (!TextUtils.isEmpty(sharedText)) {
                    // run() executes on the thread started by handleIntentAction, so the write to
                    // the EditText is posted to the UI thread.
                    this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            IntentShareTask.this.activity.mChatTextInput.setText(sharedText);
                        }
                    });
                }
                return;
            }
            handleMediaSharing(action);
        }
    }

    /**
     * Called on the background thread. It can run a second time for the same intent when the
     * permission callback replays pendingShareIntent.
     */
    private void handleMediaSharing(String action) {
        // Without read access the intent is parked in pendingShareIntent. SHARE_MEDIA_REQUEST replays it
        // once access is granted.
        if (!PermissionUtils.checkAndRequestPermissions(this.activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, TimeLineActivity.SHARE_MEDIA_REQUEST)) {
            this.activity.pendingShareIntent = this.intent;
            LogManager.debug("TimeLineActivity:handleMediaSharing: requesting READ_EXTERNAL_STORAGE permission");
            return;
        }
        // A non-null result from resolveUri replaces the shared URI, otherwise the shared URI is
        // kept as it is; null URIs are dropped.
        final ArrayList<Uri> uris = new ArrayList<>();
        if ("android.intent.action.SEND".equals(action)) {
            Uri uri = (Uri) this.intent.getParcelableExtra("android.intent.extra.STREAM");
            Uri resolved = ChatManager.resolveUri(uri);
            if (resolved != null) {
                uri = resolved;
            }
            if (uri != null) {
                uris.add(uri);
            }
        } else if ("android.intent.action.SEND_MULTIPLE".equals(action)) {
            ArrayList<Uri> streams = this.intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
            if (streams != null) {
                for (Uri sharedUri : streams) {
                    Uri resolved = ChatManager.resolveUri(sharedUri);
                    if (resolved != null) {
                        sharedUri = resolved;
                    }
                    if (sharedUri != null) {
                        uris.add(sharedUri);
                    }
                }
            }
        }
        if (this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // A URI with no file path is skipped. For example, three URIs where one yields
                    // a null path give two entries.
                    ArrayList<BaseMediaDTO> mediaList = new ArrayList<>();
                    if (!uris.isEmpty()) {
                        for (Uri uri : uris) {
                            String filePath = ChatManager.getFilePath(uri);
                            if (filePath != null) {
                                IntentShareTask.this.activity.handleSharedUri(filePath, mediaList, uri);
                            }
                        }
                    }
                    // An empty list short-circuits, so addAllImages only ever receives at least
                    // one entry. Either failure closes the whole screen.
                    if (mediaList.isEmpty() || !IntentShareTask.this.activity.mRichMessageHelper.addAllImages(mediaList)) {
                        Toast.makeText(IntentShareTask.this.activity, IntentShareTask.this.activity.getString(R.string.cannot_handle_path), Toast.LENGTH_SHORT).show();
                        IntentShareTask.this.activity.finish();
                    }
                }
            });
        }
    }
}
