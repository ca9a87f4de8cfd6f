package com.talsatix.chat;

import android.content.DialogInterface;
import android.support.annotation.NonNull;

final class RichMessageHelper$33 implements DialogInterface.OnCancelListener {
    final RichMessageHelper this$0;

    RichMessageHelper$33(RichMessageHelper this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onCancel(@NonNull DialogInterface dialog) {
        // Cancel restores the attach button without choosing a type and leaves attachmentSelected
        // untouched.
        this.this$0.setAttachButtonSelected();
        dialog.dismiss();
    }
}
