package com.talsatix.chat;

import android.app.Activity;
import android.view.View;

import com.talsatix.util.PermissionUtils;

final class RichMessageHelper$11 implements View.OnClickListener {
    final RichMessageHelper this$0;

    RichMessageHelper$11(RichMessageHelper this$0) {
        this.this$0 = this$0;
    }

    /**
     * Opens the gallery only when the check returns false; 5557 is the request code passed with
     * it.
     */
    @Override
    public final void onClick(View v) {
        if (!PermissionUtils.checkAndRequestPermissionIfNeeded((Activity) this.this$0.context, "android.permission.READ_EXTERNAL_STORAGE", 5557)) {
            this.this$0.showGallery();
        }
    }
}
