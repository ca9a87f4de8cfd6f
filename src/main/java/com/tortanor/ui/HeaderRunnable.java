/*
 * Runnable that, when run, shows the forced-upgrade dialog for the BaseHeaderActivity passed to
 * its constructor.
 */
package com.tortanor.ui;

import com.talsatix.KandyApplication;

/**
 * Posted runnable that shows the forced-upgrade dialog on listener.
 */
final class HeaderRunnable implements Runnable {
    private final BaseHeaderActivity header;

    @Override
    public final void run() {
        BaseHeaderActivity listener = this.header;
        KandyApplication.getInstance();
        KandyApplication.showForcedUpgradeDialog(listener);
    }

    HeaderRunnable(BaseHeaderActivity header) {
        this.header = header;
    }
}
