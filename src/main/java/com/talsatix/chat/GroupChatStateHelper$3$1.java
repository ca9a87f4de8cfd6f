package com.talsatix.chat;

final class GroupChatStateHelper$3$1 implements Runnable {
    final GroupChatStateHelper$3 this$1;

    GroupChatStateHelper$3$1(GroupChatStateHelper$3 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public final void run() {
        // Runs on the UI thread, posted after a profile change.
        this.this$1.this$0.chatView.updateTitle();
    }
}
