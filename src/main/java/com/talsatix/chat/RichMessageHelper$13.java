package com.talsatix.chat;

import android.app.Activity;
import android.view.View;

import com.talsatix.util.PermissionUtils;

final class RichMessageHelper$13 implements View.OnClickListener {
    final RichMessageHelper this$0;

    RichMessageHelper$13(RichMessageHelper this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onClick(View v) {
        // The result is ignored: this click only checks or requests read access, under request
        // code 8007.
        PermissionUtils.checkAndRequestPermissionIfNeeded((Activity) this.this$0.context, "android.permission.READ_EXTERNAL_STORAGE", 8007);
    }
}
