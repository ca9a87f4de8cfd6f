/*
 * Ends a failed web session logout: it hides the activity's progress bar and shows a short toast
 * with the logout-failure message, using the activity as context.
 */
package com.tortanor.ui;

import android.view.View;
import android.widget.Toast;

import com.talsatix.R;

final class WebSessionLogoutFailedRunnable implements Runnable {
    private final WebSessionActivity activity;

    WebSessionLogoutFailedRunnable(WebSessionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        WebSessionActivity callback = this.activity;
        callback.progressBar.setVisibility(View.GONE);
        Toast.makeText(callback, R.string.web_sessions_failed_to_logout, Toast.LENGTH_SHORT).show();
    }
}
