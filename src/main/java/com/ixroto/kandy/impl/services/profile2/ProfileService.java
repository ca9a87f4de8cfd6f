/*
 * Presents the profile operations as one lazily created object. Each interface method fetches the
 * profile manager from KandyCore and passes its arguments straight through, and every one of them
 * returns void. Results can reach callers only through the supplied callbacks, which this class
 * never invokes itself. An AllowSendReadCallback registered by subscribeAllowSendRead goes to the
 * manager's addListener. It pairs with unsubscribeAllowSendRead, which hands a callback to
 * removeListener.
 */
package com.ixroto.kandy.impl.services.profile2;

import android.net.Uri;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.FileMessage;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.MessageCallback;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.services.profile.AllowSendReadCallback;
import com.ixroto.kandy.api.services.profile.DeviceProfileParams;
import com.ixroto.kandy.api.services.profile.KeyValueCallback;
import com.ixroto.kandy.api.services.profile.ProfileListCallback;
import com.ixroto.kandy.api.services.profile.UserProfileCallback;
import com.ixroto.kandy.api.services.profile.UserProfileListCallback;
import com.ixroto.kandy.api.services.profile.UserProfileParams;
import com.ixroto.kandy.core.KandyCore;

import java.util.List;

public final class ProfileService implements com.ixroto.kandy.api.services.profile.ProfileService {
    /**
     * Set once by getInstance and never reset, so all callers share one ProfileService.
     */
    private static ProfileService instance;

    /**
     * initialize the component in lazy mode
     */
    private ProfileService() {
        KandyLog.logDebug("KandyProfileService", "initialize KandyProfileService");
    }

    /**
     * Creates the singleton instance of KandyProfileService
     */
    public synchronized static ProfileService getInstance() {
        if (instance == null) {
            instance = new ProfileService();
        }
        return instance;
    }

    @Override
    public final void setProfileImage(Uri imageFile, VoidCallback callback) {
        // The image Uri and callback go to sendFileTransfer; no check is made here that the Uri is
        // non-null.
        KandyCore.getInstance().getComponents().getProfileManager().sendFileTransfer(imageFile, callback);
    }

    @Override
    public final void fetchPresence(FileMessage media, MessageCallback callback) {
        // The FileMessage and its MessageCallback go to requestMediaInfo on the profile manager.
        KandyCore.getInstance().getComponents().getProfileManager().requestMediaInfo(media, callback);
    }

    @Override
    public final void updateUserProfile(UserProfileParams params, VoidCallback callback) {
        KandyCore.getInstance().getComponents().getProfileManager().requestUserProfile(params, callback);
    }

    @Override
    public final void subscribeUserProfile(UserProfileCallback callback) {
        KandyCore.getInstance().getComponents().getProfileManager().requestProfile(callback);
    }

    @Override
    public final void fetchUserProfile(UserUri id, UserProfileCallback callback) {
        // The id and UserProfileCallback are handed to requestPresence; the id is not validated
        // first.
        KandyCore.getInstance().getComponents().getProfileManager().requestPresence(id, callback);
    }

    @Override
    public final void subscribeDeviceProfile(KeyValueCallback callback) {
        // The KeyValueCallback is the only argument passed to requestVoicemail.
        KandyCore.getInstance().getComponents().getProfileManager().requestVoicemail(callback);
    }

    @Override
    public final void searchProfiles(String searchParams, ProfileListCallback callback) {
        // The search text reaches requestDevicesOf exactly as given, so an empty string is
        // forwarded unchanged.
        KandyCore.getInstance().getComponents().getProfileManager().requestDevicesOf(searchParams, callback);
    }

    @Override
    public final void subscribeAllowSendRead(AllowSendReadCallback callback) {
        KandyCore.getInstance().getComponents().getProfileManager().addListener(callback);
    }

    @Override
    public final void fetchProfilesForUsers(List<UserUri> ids, UserProfileListCallback callback) {
        // The whole id list is forwarded in one requestUsersProfiles call rather than one call per
        // user.
        KandyCore.getInstance().getComponents().getProfileManager().requestUsersProfiles(ids, callback);
    }

    @Override
    public final void updateDeviceProfile(DeviceProfileParams params, VoidCallback callback) {
        KandyCore.getInstance().getComponents().getProfileManager().updateDeviceProfile(params, callback);
    }

    @Override
    public final void fetchOwnProfile(VoidCallback callback) {
        KandyCore.getInstance().getComponents().getProfileManager().sendProfileRequest(callback);
    }

    @Override
    public final void setAllowSendRead(boolean isAllowed, VoidCallback callback) {
        // The boolean is passed to updateStatus as is, together with the callback.
        KandyCore.getInstance().getComponents().getProfileManager().updateStatus(isAllowed, callback);
    }

    @Override
    public final void setUserFirstName(String name, VoidCallback callback) {
        // The name string and callback are passed to requestDeletion.
        KandyCore.getInstance().getComponents().getProfileManager().requestDeletion(name, callback);
    }

    @Override
    public final void unsubscribeAllowSendRead(AllowSendReadCallback callback) {
        KandyCore.getInstance().getComponents().getProfileManager().removeListener(callback);
    }

    @Override
    public final void removeUserProfile(String key, VoidCallback callback) {
        // The key goes to requestPreferences with the callback and is not checked for null or
        // empty here.
        KandyCore.getInstance().getComponents().getProfileManager().requestPreferences(key, callback);
    }

    @Override
    public final void subscribeProfileChanges(ProfileListCallback callback) {
        // The ProfileListCallback alone is passed to requestDevices.
        KandyCore.getInstance().getComponents().getProfileManager().requestDevices(callback);
    }
}
