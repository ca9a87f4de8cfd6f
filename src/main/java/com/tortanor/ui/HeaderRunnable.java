package com.tortanor.ui;

import com.talsatix.KandyApplication;

/**
 * Posted runnable that shows the forced-upgrade dialog on listener.this$0.
 */
final class HeaderRunnable implements Runnable {
    private final BaseHeaderActivity$1 header;

    @Override
    public final void run() {
        BaseHeaderActivity$1 listener = this.header;
        KandyApplication.getInstance();
        KandyApplication.showForcedUpgradeDialog(listener.this$0);
    }

    HeaderRunnable(BaseHeaderActivity$1 header) {
        this.header = header;
    }
}
