package com.talsatix.chat;

import android.view.View;

final class RichMessageHelper$16 implements View.OnClickListener {
    final RichMessageHelper this$0;

    RichMessageHelper$16(RichMessageHelper this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onClick(View v) {
        // Shows the text message input when clicked.
        this.this$0.showTextMessage();
    }
}
