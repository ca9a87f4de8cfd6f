package com.tortanor.ui;

import android.view.View;
import android.widget.Toast;

import com.talsatix.R;

final class WebSessionLogoutFailedRunnable implements Runnable {
    private final WebSessionActivity$1 activity;

    WebSessionLogoutFailedRunnable(WebSessionActivity$1 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Ends the logout wait: hides the progress bar and shows a short failure toast using the
        // outer activity as context.
        WebSessionActivity$1 callback = this.activity;
        callback.outer.progressBar.setVisibility(View.GONE);
        Toast.makeText(callback.outer, R.string.web_sessions_failed_to_logout, Toast.LENGTH_SHORT).show();
    }
}
