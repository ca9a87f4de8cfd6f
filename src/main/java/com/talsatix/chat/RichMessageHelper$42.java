package com.talsatix.chat;

final class RichMessageHelper$42 implements Runnable {
    final RichMessageHelper this$0;

    RichMessageHelper$42(RichMessageHelper this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // With no listener, no dialog is created and the field keeps its old value.
        if (this.this$0.listener != null) {
            this.this$0.dialog = this.this$0.listener.createDialog();
            this.this$0.dialog.show();
        }
    }
}
