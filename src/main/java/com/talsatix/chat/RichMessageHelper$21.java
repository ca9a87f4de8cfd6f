package com.talsatix.chat;

final class RichMessageHelper$21 implements Runnable {
    final RichMessageHelper this$0;

    RichMessageHelper$21(RichMessageHelper this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // googleMap must already be set when this runs.
        this.this$0.googleMap.setOnMapClickListener(new RichMessageHelper$21$1(this));
    }
}
