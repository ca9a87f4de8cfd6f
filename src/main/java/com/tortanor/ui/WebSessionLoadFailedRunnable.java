/*
 * Ends a failed web session load: it hides the activity's progress bar and shows a short toast
 * with the load-failure string, using the activity as the toast's context.
 */
package com.tortanor.ui;

import android.view.View;
import android.widget.Toast;

import com.talsatix.R;

final class WebSessionLoadFailedRunnable implements Runnable {
    private final WebSessionActivity activity;

    WebSessionLoadFailedRunnable(WebSessionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        WebSessionActivity callback = this.activity;
        callback.progressBar.setVisibility(View.GONE);
        Toast.makeText(callback, R.string.web_sessions_failed_to_get_web_sessions, Toast.LENGTH_SHORT).show();
    }
}
