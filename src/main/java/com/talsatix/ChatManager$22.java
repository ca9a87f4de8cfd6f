package com.talsatix;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows the file-too-large dialog on the most recent activity.
 */
final class ChatManager$22 implements Runnable {

    final ChatManager this$0;

    ChatManager$22(ChatManager chatmanager) {
        super();
        this.this$0 = chatmanager;
    }

    public final void run() {
        // Any failure while building or showing the dialog, such as a missing activity, is
        // swallowed, so nothing is shown.
        try {

            Activity activity = KandyApplication.getInstance().getRecentActivity();
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity)
                    .setPositiveButton(R.string.ok_label, null)
                    .setMessage(R.string.chat_file_to_send_size_too_large_dlg_body);
            dlgBuilder.create();
            dlgBuilder.show();
        } catch (Exception e) {
        }
    }
}
