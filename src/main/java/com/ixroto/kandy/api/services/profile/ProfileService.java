package com.ixroto.kandy.api.services.profile;

import android.net.Uri;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.chats.FileMessage;
import com.ixroto.kandy.api.services.events.MessageCallback;
import com.ixroto.kandy.api.services.events.VoidCallback;

import java.util.List;

/**
 * Profile operations for the own user, devices and other users; each method reports its outcome
 * only through the callback passed in.
 */
public interface ProfileService {

    void updateUserProfile(UserProfileParams userProfileRequest, VoidCallback callback);

    void updateDeviceProfile(DeviceProfileParams deviceProfileRequest, VoidCallback callback);

    void setProfileImage(Uri path, VoidCallback callback);

    void fetchOwnProfile(VoidCallback callback);

    void fetchUserProfile(UserUri userUri, UserProfileCallback profileCallback);

    /**
     * Fetches several profiles in one call; they arrive together as one list of UserProfileParams.
     */
    void fetchProfilesForUsers(List<UserUri> userUris, UserProfileListCallback profileCallback);

    void fetchPresence(FileMessage imageMessage, MessageCallback profileCallback);

    void searchProfiles(String mask, ProfileListCallback profileCallback);

    void subscribeUserProfile(UserProfileCallback callback);

    void subscribeProfileChanges(ProfileListCallback callback);

    void subscribeDeviceProfile(KeyValueCallback callback);

    void removeUserProfile(String userId, final VoidCallback callback);

    void subscribeAllowSendRead(AllowSendReadCallback callback);

    /**
     * Takes the same callback type that subscribeAllowSendRead accepts.
     */
    void unsubscribeAllowSendRead(AllowSendReadCallback callback);

    void setAllowSendRead(boolean isAllowToSend, VoidCallback callback);

    void setUserFirstName(String name, VoidCallback callback);

}
