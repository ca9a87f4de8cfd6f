package com.talsatix.chat;

import com.talsatix.ui.widget.BaseAlertDialogFragment;

final class RichMessageHelper$29 implements BaseAlertDialogFragment.DialogActionListener {
    final Runnable val$action;

    RichMessageHelper$29(Runnable val$action) {
        this.val$action = val$action;
    }

    @Override
    public final void onPositive() {
        // Only the positive button runs the action, which must be non-null; negative and neutral
        // do nothing.
        this.val$action.run();
    }

    @Override
    public final void onNegative() {
    }

    @Override
    public final void onNeutral() {
    }
}
