package com.talsatix.chat;

import android.app.Activity;
import android.view.View;

import com.talsatix.util.PermissionUtils;

final class RichMessageHelper$15 implements View.OnClickListener {
    final RichMessageHelper this$0;

    RichMessageHelper$15(RichMessageHelper this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onClick(View v) {
        // Continues to access$9400 only when the call returns true; audio and storage write are
        // both requested under 5553.
        if (!PermissionUtils.checkAndRequestPermissions((Activity) this.this$0.context, new String[]{"android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"}, 5553)) {
            return;
        }
        RichMessageHelper.access$9400(this.this$0);
    }
}
