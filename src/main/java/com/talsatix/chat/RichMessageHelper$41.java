package com.talsatix.chat;

import com.talsatix.ChatManager;
import com.talsatix.log.LogManager2;

final class RichMessageHelper$41 implements Runnable {
    final RichMessageHelper this$0;

    RichMessageHelper$41(RichMessageHelper this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.dismissDialog();
        // Without a listener nothing more happens. The media viewer opens only after onComplete
        // has been delivered.
        if (this.this$0.listener == null) {
            return;
        }
        this.this$0.listener.onComplete();
        this.this$0.openMediaViewer(this.this$0.cameraImageUri, ChatManager.getMimeType(this.this$0.cameraImageUri));
        LogManager2.debug("RichMessageHelper:onActivityResult mPreinsertedUri=" + this.this$0.cameraImageUri);
    }
}
