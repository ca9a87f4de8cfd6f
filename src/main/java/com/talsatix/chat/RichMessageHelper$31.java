package com.talsatix.chat;

import android.content.DialogInterface;
import android.support.annotation.NonNull;

final class RichMessageHelper$31 implements DialogInterface.OnClickListener {
    final RichMessageHelper this$0;

    RichMessageHelper$31(RichMessageHelper this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onClick(@NonNull DialogInterface dialog, int which) {
        // which is the tapped position in attachmentAdapter, whose items must be
        // AttachmentMenu.AttachmentTypeItem.
        RichMessageHelper.access$9700(this.this$0, ((AttachmentMenu.AttachmentTypeItem) this.this$0.attachmentAdapter.getItem(which)).getAttachmentType());
        this.this$0.setAttachButtonSelected();
        dialog.dismiss();
        // Set only on an actual choice; cancelling leaves it unchanged.
        this.this$0.attachmentSelected = true;
    }
}
