package com.talsatix.chat;

import android.support.annotation.NonNull;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;

final class RichMessageHelper$27 implements View.OnCreateContextMenuListener {
    final RichMessageHelper this$0;
    final ImageView val$brokenImageHolder;

    RichMessageHelper$27(RichMessageHelper this$0, ImageView val$brokenImageHolder) {
        this.this$0 = this$0;
        this.val$brokenImageHolder = val$brokenImageHolder;
    }

    @Override
    public final void onCreateContextMenu(@NonNull ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is built for the captured brokenImageHolder, not for the view argument this
        // callback receives.
        this.this$0.populateContextMenu(menu, this.val$brokenImageHolder);
    }
}
