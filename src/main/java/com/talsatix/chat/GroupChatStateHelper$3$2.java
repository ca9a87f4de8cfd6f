package com.talsatix.chat;

final class GroupChatStateHelper$3$2 implements Runnable {
    final GroupChatStateHelper$3 this$1;

    GroupChatStateHelper$3$2(GroupChatStateHelper$3 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public final void run() {
        // Posted from onProfileLoaded to refresh the avatar on the UI thread.
        this.this$1.this$0.chatView.updateAvatar();
    }
}
