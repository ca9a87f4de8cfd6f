/*
 * Declares the profile operations: user and device profile updates, the profile image, own and
 * other users' profile fetches, search, subscriptions and the send-read flag. Default methods map
 * inherited short-named entry points onto these operations. The defaults only convert arguments
 * before delegating: addresses become UserUri values through ApiAdapters, broader parameter types
 * are cast down to FileMessage or UserProfileParams, and a bare name is wrapped in a new
 * DeviceProfileParams. An implementation only has to supply the named methods.
 */
package com.ixroto.kandy.api.services.profile;

import android.net.Uri;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.chats.FileMessage;
import com.ixroto.kandy.api.services.events.MessageCallback;
import com.ixroto.kandy.api.services.events.VoidCallback;

import java.util.List;

public interface ProfileService extends UserProfileApi {

    void updateUserProfile(UserProfileParams userProfileRequest, VoidCallback callback);

    void updateDeviceProfile(DeviceProfileParams deviceProfileRequest, VoidCallback callback);

    void setProfileImage(Uri path, VoidCallback callback);

    void fetchOwnProfile(VoidCallback callback);

    void fetchUserProfile(UserUri userUri, UserProfileCallback profileCallback);

    void fetchProfilesForUsers(List<UserUri> userUris, UserProfileListCallback profileCallback);

    void fetchPresence(FileMessage imageMessage, MessageCallback profileCallback);

    void searchProfiles(String mask, ProfileListCallback profileCallback);

    void subscribeUserProfile(UserProfileCallback callback);

    void subscribeProfileChanges(ProfileListCallback callback);

    void subscribeDeviceProfile(KeyValueCallback callback);

    void removeUserProfile(String userId, final VoidCallback callback);

    void subscribeAllowSendRead(AllowSendReadCallback callback);

    void unsubscribeAllowSendRead(AllowSendReadCallback callback);

    void setAllowSendRead(boolean isAllowToSend, VoidCallback callback);

    void setUserFirstName(String name, VoidCallback callback);

    @Override
    default void a(VoidCallback listener) {
        fetchOwnProfile(listener);
    }

    /**
     * Both listener overloads end in the same subscribeUserProfile call.
     */
    @Override
    default void a(com.ixroto.kandy.api.services.j.ProfileResultCallback listener) {
        subscribeUserProfile(listener);
    }

    @Override
    default void a(UserProfileResultCallback listener) {
        subscribeUserProfile(listener);
    }

    @Override
    default void a(com.ixroto.kandy.api.services.calls.UserAddress user, UserProfileResultCallback listener) {
        // The single address is converted to a UserUri by ApiAdapters before the fetch starts.
        fetchUserProfile(com.ixroto.kandy.api.ApiAdapters.uri(user), listener);
    }

    @Override
    default void a(List<com.ixroto.kandy.api.services.calls.UserAddress> users, ProfileListResultCallback listener) {
        // The whole address list is converted in one ApiAdapters call, and the resulting list is
        // what fetchProfilesForUsers receives.
        fetchProfilesForUsers(com.ixroto.kandy.api.ApiAdapters.uris(users), listener);
    }

    @Override
    default void a(VoicemailGreetingsCallback listener) {
        subscribeDeviceProfile(listener);
    }

    @Override
    default void a(Uri image, VoidCallback listener) {
        setProfileImage(image, listener);
    }

    @Override
    default void a(boolean allowSendRead, VoidCallback listener) {
        setAllowSendRead(allowSendRead, listener);
    }

    @Override
    default void a(com.ixroto.kandy.api.services.chats.MediaContent greeting, MessageCallback listener) {
        // The cast requires the greeting to be a FileMessage; any other MediaContent throws
        // ClassCastException here before fetchPresence runs.
        fetchPresence((FileMessage) greeting, listener);
    }

    @Override
    default void a(UserProfileInfo params, VoidCallback listener) {
        // The cast requires params to be a UserProfileParams; any other UserProfileInfo throws
        // ClassCastException.
        updateUserProfile((UserProfileParams) params, listener);
    }

    @Override
    default void a(ReadReceiptSettingListener listener) {
        // Paired with b(ReadReceiptSettingListener): a subscribes the listener and b unsubscribes
        // it.
        subscribeAllowSendRead(listener);
    }

    @Override
    default void b(ReadReceiptSettingListener listener) {
        unsubscribeAllowSendRead(listener);
    }

    @Override
    default void a(String deviceType, VoidCallback listener) {
        // The string argument is passed on unchanged as the userId of removeUserProfile.
        removeUserProfile(deviceType, listener);
    }

    @Override
    default void a(String deviceType, com.ixroto.kandy.api.services.j.WebSessionsCallback listener) {
        // The string argument is passed on unchanged as the search mask.
        searchProfiles(deviceType, listener);
    }

    @Override
    default void b(String name, VoidCallback listener) {
        // Only the display name is set, so the device name and family stay null and toJson leaves
        // them out of device_params.
        updateDeviceProfile(new DeviceProfileParams(name), listener);
    }
}
