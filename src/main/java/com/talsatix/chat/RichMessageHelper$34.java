package com.talsatix.chat;

import android.content.DialogInterface;
import android.support.annotation.NonNull;

import com.talsatix.config.FeatureConfig;

final class RichMessageHelper$34 implements DialogInterface.OnDismissListener {
    final RichMessageHelper this$0;

    RichMessageHelper$34(RichMessageHelper this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onDismiss(@NonNull DialogInterface dialog) {
        // Runs on every dismissal, whether a type was chosen or cancelled; the live preview
        // resumes only with this feature flag.
        if (FeatureConfig.getBoolean2("feature_show_live_camera_preview")) {
            this.this$0.resumeLivePreview();
        }
        this.this$0.setAttachButtonSelected();
        dialog.dismiss();
    }
}
