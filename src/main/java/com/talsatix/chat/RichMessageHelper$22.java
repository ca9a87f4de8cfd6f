package com.talsatix.chat;

final class RichMessageHelper$22 implements Runnable {
    final RichMessageHelper this$0;

    RichMessageHelper$22(RichMessageHelper this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Reads googleMap when run, not when this task was created.
        this.this$0.setupMap(this.this$0.googleMap);
    }
}
