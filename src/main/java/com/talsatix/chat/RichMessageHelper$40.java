package com.talsatix.chat;

final class RichMessageHelper$40 implements Runnable {
    final RichMessageHelper this$0;
    final Exception val$e;

    RichMessageHelper$40(RichMessageHelper this$0, Exception val$e) {
        this.this$0 = this$0;
        this.val$e = val$e;
    }

    @Override
    public final void run() {
        // The dialog is dismissed even without a listener; the exception is forwarded only when
        // one exists.
        this.this$0.dismissDialog();
        if (this.this$0.listener != null) {
            this.this$0.listener.onError(this.val$e);
        }
    }
}
