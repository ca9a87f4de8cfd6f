package com.tortanor.ui;

import android.view.View;

final class WebSessionEmptyRunnable implements Runnable {
    private final WebSessionActivity$1 activity;

    WebSessionEmptyRunnable(WebSessionActivity$1 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Ends loading with the empty view, hiding the progress bar first.
        WebSessionActivity$1 callback = this.activity;
        callback.outer.progressBar.setVisibility(View.GONE);
        callback.outer.showEmptyView();
    }
}
