/*
 * Reports a failed attempt to leave a group: it re-enables the leave button and asks the activity
 * to show a toast naming the group.
 */
package com.tortanor.ui;

import android.widget.TextView;

final class LeaveGroupRunnable implements Runnable {
    private final GroupDetailsActivity activity;
    private final TextView leaveButton;
    private final String groupName;

    @Override
    public final void run() {
        GroupDetailsActivity callback = this.activity;
        TextView button = this.leaveButton;
        String group = this.groupName;
        // A finishing activity or a null button skips only the re-enable; the toast is requested
        // either way.
        if (!callback.isFinishing() && button != null) {
            button.setEnabled(true);
        }

        callback.showToastIfPossible("You did not leave the group: " + group, 1);
    }

    LeaveGroupRunnable(GroupDetailsActivity activity, TextView leaveButton, String groupName) {
        this.activity = activity;
        this.leaveButton = leaveButton;
        this.groupName = groupName;
    }
}
