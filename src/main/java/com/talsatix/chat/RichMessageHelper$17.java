package com.talsatix.chat;

import android.content.DialogInterface;

final class RichMessageHelper$17 implements DialogInterface.OnClickListener {
    final RichMessageHelper this$0;

    RichMessageHelper$17(RichMessageHelper this$0) {
        this.this$0 = this$0;
    }

    /**
     * Pressing this dialog button runs no action of its own.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
