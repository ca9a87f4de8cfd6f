package com.talsatix.chat;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.ProfileManager;
import com.talsatix.UserProfile;
import com.talsatix.log.LogManager2;

final class GroupChatStateHelper$3 extends ProfileManager.ProfileCallback {
    final GroupChatStateHelper this$0;

    GroupChatStateHelper$3(GroupChatStateHelper this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onProfileLoadedWithChange(@Nullable UserProfile kandyUserProfile, boolean isChanged) {
        // Unchanged or null profiles are ignored, so nothing is stored or refreshed for them.
        if (isChanged && kandyUserProfile != null) {
            LogManager2.debug("TimelineChatStateHelper:syncProfile():getUserProfileByUserId():onRequestSucceeded() isChanged: " + isChanged);
            this.this$0.chatContact.setUserProfile(kandyUserProfile);
            long profileTimeStamp = this.this$0.chatContact.getProfileTimestamp();
            String userName = this.this$0.chatContact.getUserName();
            // The loaded name replaces the stored one only when the timestamp is negative or the
            // name is null or empty. A timestamp of -1, for example, overwrites even a set name.
            if (profileTimeStamp < 0 || TextUtils.isEmpty(userName)) {
                this.this$0.chatContact.setUserName(kandyUserProfile.getUserProfileName());
                this.this$0.displayName = this.this$0.chatContact.getUserName();
            }
            // The title is refreshed on the UI thread even when the name was kept.
            this.this$0.chatView.runOnUiThread(new GroupChatStateHelper$3$1(this));
        }
    }

    @Override
    public final void onFailure(int code, String reason) {
        // A failure is only logged: no retry and no UI change.
        LogManager2.error("TimelineChatStateHelper:synUserProfile:getUserProfileByUserId(...):onRequestFailed() errorCode : " + code + " " + reason);
    }

    @Override
    public final void onProfileLoaded(UserProfile userProfile) {
        LogManager2.debug("TimelineChatStateHelper:synUserProfile:getUserProfileByUserId(...):onMediaDeleted()");
        this.this$0.chatView.runOnUiThread(new GroupChatStateHelper$3$2(this));
    }

    @Override
    public final void onSuccess(Uri mediaUrl) {
        // The base handler runs before the avatar refresh is posted.
        super.onSuccess(mediaUrl);
        LogManager2.debug("TimelineChatStateHelper:synUserProfile:getUserProfileByUserId(...):onMediaDownloadSucceed(): uri: " + mediaUrl);
        this.this$0.chatView.runOnUiThread(new GroupChatStateHelper$3$3(this));
    }
}
