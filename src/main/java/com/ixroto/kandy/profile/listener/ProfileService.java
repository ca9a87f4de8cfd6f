package com.ixroto.kandy.profile.listener;

import android.net.Uri;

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

import java.util.List;

/**
 * Interface exposed to get access the functionality related to the Kandy Profile feature.
 */
public interface ProfileService {

    /**
     * Sends a file.
     *
     * @param fileURI  to be sent.
     * @param listener listener for the response.
     */
    void sendFileTransfer(Uri fileURI, VoidCallback listener);

    /**
     * Requests media information of a file message.
     *
     * @param message  message which contains file.
     * @param callback callback for result.
     */
    void requestMediaInfo(FileMessage message, MessageCallback callback);

    /**
     * The method Request user's own profile information.
     * <p>
     * The {@link UserProfileCallback} will receive {@link UserProfileCallback#onUserProfileReceived(UserProfileParams)}
     *
     * @param callback listener to be invoked when method succeeded or failed
     */
    void requestProfile(UserProfileCallback callback);

    /**
     * Sends a profile request whose result goes to the given callback.
     *
     * @param callback listener to be invoked when method succeeded or failed.
     */
    void sendProfileRequest(VoidCallback callback);

    /**
     * Update Kandy profile for the current user.
     *
     * @param params   profile parameters.
     * @param listener listener to be invoked when method succeeded or failed.
     */
    void requestUserProfile(UserProfileParams params, VoidCallback listener);

    /**
     * Delete current user's profile.
     *
     * @param password  of the user.
     * @param callback  listener to be invoked when method succeeded or failed.
     */
    void requestDeletion(String password, VoidCallback callback);


    /**
     * Update user's Presence status (online/offline).
     *
     * @param userStatus status to be sent.
     * @param callback   listener to be invoked when the response is received.
     */
    void updateStatus(boolean userStatus, VoidCallback callback);

    /**
     * Request for the given user, answered through a {@link UserProfileCallback}.
     *
     * @param users    the {@link UserUri} requested.
     * @param listener {@link UserProfileCallback} to receive the response.
     */
    void requestPresence(UserUri users, UserProfileCallback listener);

    /**
     * Sends device profile parameters.
     *
     * @param params   device profile parameters.
     * @param callback listener to be invoked when method succeeded or failed.
     */
    void updateDeviceProfile(DeviceProfileParams params, VoidCallback callback);

    /**
     * Requests the preferences of the given device.
     *
     * @param deviceId device id to be requested for.
     * @param callback listener to be invoked when method succeeded or failed
     */
    void requestPreferences(String deviceId, VoidCallback callback);

    /**
     * Request user personal greeting.
     *
     * @param callback listener to be invoked when method succeeded or failed.
     */
    void requestVoicemail(KeyValueCallback callback);

    /**
     * Request list of profiles of current user's devices.
     *
     * @param callback listener to be invoked when method succeeded or failed.
     */
    void requestDevices(ProfileListCallback callback);

    /**
     * Request list of profiles of specified user's devices.
     *
     * @param userProfileUri URI of a user to get his devices.
     * @param callback       listener to be invoked when method succeeded or failed.
     */
    void requestDevicesOf(String userProfileUri, ProfileListCallback callback);

    /**
     * Request profiles of chat users.
     *
     * @param userList {@link List} of {@link UserUri} to be requested.
     * @param callback listener to be invoked when method succeeded or failed.
     */
    void requestUsersProfiles(List<UserUri> userList, UserProfileListCallback callback);

    /**
     * Registers a listener to be notified about received allow-send-read profile params.
     *
     * @param listener the listener to notify
     */
    void addListener(AllowSendReadCallback listener);

    /**
     * Unregisters a listener from listener list.
     *
     * @param listener the listener to unregister
     */
    void removeListener(AllowSendReadCallback listener);
}
