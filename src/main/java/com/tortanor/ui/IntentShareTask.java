package com.tortanor.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.talsatix.ChatManager;
import com.talsatix.R;
import com.talsatix.log.LogManager2;
import com.talsatix.dto.BaseMediaDTO;
import com.talsatix.util.PermissionUtils;

import java.util.ArrayList;

/** Handles text and media shared into the chat screen through SEND / SEND_MULTIPLE intents. */
final class IntentShareTask implements Runnable {
    final TimeLineActivity activity;
    final Intent intent;

    IntentShareTask(TimeLineActivity timeLineActivity, Intent intent) {
        this.activity = timeLineActivity;
        this.intent = intent;
    }

    @Override
    public final void run() {
        // Runs on the thread started by handleIntentAction. View work is posted to the UI thread.
        String action = this.intent.getAction();
        String type = this.intent.getType();
        if ("android.intent.action.SEND".equals(action) || "android.intent.action.SEND_MULTIPLE".equals(action)) {
            // Shared plain text only fills the input and is not sent. The "address" extra is only
            // logged. Plain text with empty EXTRA_TEXT falls through to media handling.
            if ("text/plain".equals(type) && !TextUtils.isEmpty(this.intent.getStringExtra("android.intent.extra.TEXT"))) {
                final String stringExtra = this.intent.getStringExtra("android.intent.extra.TEXT");
                String stringExtra2 = this.intent.getStringExtra("address");
                LogManager2.debug("TimeLineActivity:handleTextSharing: destination: " + stringExtra2 + " sharedText: " + stringExtra);
                if (!TextUtils.isEmpty(stringExtra)) {
                    this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            IntentShareTask.this.activity.mChatTextInput.setText(stringExtra);
                        }
                    });
                }
                return;
            }
            handleMediaSharing(action);
        }
    }

    private void handleMediaSharing(String str) {
        // Without read access the intent is parked in pendingShareIntent. Request 8006 replays it
        // once access is granted.
        if (!PermissionUtils.checkAndRequestPermissions(this.activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 8006)) {
            this.activity.pendingShareIntent = this.intent;
            LogManager2.debug("TimeLineActivity:handleMediaSharing: requesting READ_EXTERNAL_STORAGE permission");
            return;
        }
        final ArrayList<Uri> arrayList = new ArrayList<>();
        if ("android.intent.action.SEND".equals(str)) {
            Uri uri = (Uri) this.intent.getParcelableExtra("android.intent.extra.STREAM");
            // A resolved URI is preferred. The original is kept when resolving gives null, and
            // null URIs are dropped.
            Uri resolveUri = ChatManager.resolveUri(uri);
            if (resolveUri != null) {
                uri = resolveUri;
            }
            if (uri != null) {
                arrayList.add(uri);
            }
        } else if ("android.intent.action.SEND_MULTIPLE".equals(str)) {
            ArrayList<Uri> parcelableArrayListExtra = this.intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
            if (parcelableArrayListExtra != null) {
                for (Uri uri2 : parcelableArrayListExtra) {
                    Uri resolveUri2 = ChatManager.resolveUri(uri2);
                    if (resolveUri2 != null) {
                        uri2 = resolveUri2;
                    }
                    if (uri2 != null) {
                        arrayList.add(uri2);
                    }
                }
            }
        }
        if (this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // URIs without a file path are skipped; 3 URIs with one unresolvable path give
                    // 2 items.
                    ArrayList<BaseMediaDTO> arrayList2 = new ArrayList<>();
                    if (!arrayList.isEmpty()) {
                        for (Uri uri3 : arrayList) {
                            String filePath = ChatManager.getFilePath(uri3);
                            if (filePath != null) {
                                IntentShareTask.this.activity.handleSharedUri(filePath, arrayList2, uri3);
                            }
                        }
                    }
                    // If nothing usable remains or sendFiles refuses the items, a toast is shown
                    // and the chat screen closes.
                    if (arrayList2.isEmpty() || !IntentShareTask.this.activity.mRichMessageHelper.addAllImages(arrayList2)) {
                        Toast.makeText(IntentShareTask.this.activity, IntentShareTask.this.activity.getString(R.string.cannot_handle_path), 0).show();
                        IntentShareTask.this.activity.finish();
                    }
                }
            });
        }
    }
}
