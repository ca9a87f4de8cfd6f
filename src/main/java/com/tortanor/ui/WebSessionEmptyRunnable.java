/*
 * Hides the activity's progress bar and then shows its empty view, using only the activity
 * reference passed to the constructor.
 */
package com.tortanor.ui;

import android.view.View;

final class WebSessionEmptyRunnable implements Runnable {
    private final WebSessionActivity activity;

    WebSessionEmptyRunnable(WebSessionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        WebSessionActivity callback = this.activity;
        callback.progressBar.setVisibility(View.GONE);
        callback.showEmptyView();
    }
}
