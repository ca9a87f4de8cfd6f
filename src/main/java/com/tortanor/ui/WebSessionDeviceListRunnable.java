/*
 * Shows the loaded device list on the activity, or its empty view when the list has no entries,
 * then hides the progress bar in both cases.
 */
package com.tortanor.ui;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;

final class WebSessionDeviceListRunnable implements Runnable {
    private final WebSessionActivity activity;
    private final ArrayList devices;

    WebSessionDeviceListRunnable(WebSessionActivity activity, ArrayList devices) {
        this.activity = activity;
        this.devices = devices;
    }

    @Override
    public final void run() {
        WebSessionActivity callback = this.activity;
        ArrayList list = this.devices;
        if (list.size() > 0) {
            // Sorts the shared list in place by natural order.
            Collections.sort(list);
            callback.showDeviceList(list);
        } else {
            callback.showEmptyView();
        }

        callback.progressBar.setVisibility(View.GONE);
    }
}
