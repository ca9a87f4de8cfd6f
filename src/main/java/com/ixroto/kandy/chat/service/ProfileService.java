/*
 * Singleton that turns user and device profile operations into asynchronous REST calls against the
 * API base URL held in the global settings. Most public methods first fetch the user access token,
 * report code 10510 and stop when it is missing, wrap the token in query parameters via
 * HttpQueryBuilder.withKey, build a path with UrlBuilder or the users/devices base path, and pass
 * a response handler wrapping the listener to HttpRequestHelper. A profile update that carries an
 * image takes two stages: the file is uploaded to cloud storage, and only the success callback
 * calls applyProfileUpdate to send the PATCH. Results reach callers only through callbacks.
 */
package com.ixroto.kandy.chat.service;

import android.net.Uri;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.MessageCallback;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.services.chats.FileMessage;
import com.ixroto.kandy.api.services.chats.MessageStatusInfo;
import com.ixroto.kandy.api.services.profile.DeviceProfileParams;
import com.ixroto.kandy.api.services.profile.KeyValueCallback;
import com.ixroto.kandy.api.services.profile.ProfileListCallback;
import com.ixroto.kandy.api.services.profile.UserProfileCallback;
import com.ixroto.kandy.api.services.profile.UserProfileListCallback;
import com.ixroto.kandy.api.services.profile.UserProfileParams;
import com.ixroto.kandy.communication.HttpQueryBuilder;
import com.ixroto.kandy.communication.HttpRequestHelper;
import com.ixroto.kandy.communication.QueryParams;
import com.ixroto.kandy.config.SdkConfig;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.chat.message.content.MediaMessage;
import com.ixroto.kandy.profile.ProfileNotifier;
import com.ixroto.kandy.profile.response.DeviceProfileResponseHandler;
import com.ixroto.kandy.profile.response.ProfileResponseHandler;
import com.ixroto.kandy.profile.response.UsersProfileResponseHandler;
import com.ixroto.kandy.profile.response.VoicemailResponseHandler;
import com.ixroto.kandy.response.DefaultResponseHandler;
import com.ixroto.kandy.response.ObjectResponseHandler;
import com.ixroto.kandy.response.UrlBuilder;
import com.ixroto.kandy.cloud.storage.KandyCloudStorage;
import com.ixroto.kandy.settings.KandyGlobalSettings;
import com.ixroto.kandy.port.device.DeviceInfo2;
import com.ixroto.kandy.port.device.DeviceInfoProvider;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileService extends ProfileNotifier {

    /**
     * Created lazily by getInstance; the private constructor keeps other code from making a second
     * instance.
     */
    private static ProfileService instance;

    private ProfileService() {
        KandyLog.logDebug("KandyProfileCoreService", "initialize KandyProfileCoreService");
    }

    /**
     * Synchronized so two threads calling at once on first use cannot each construct an instance.
     */
    public static synchronized ProfileService getInstance() {
        if (instance == null) {
            instance = new ProfileService();
        }
        return instance;
    }

    /**
     * Path relative to apiBaseUrl: SdkConfig.sdkVersion followed by /users/devices. The device
     * update, device listing and multiple-delete paths all start from it.
     */
    private static String getUsersBaseUrl() {
        return SdkConfig.sdkVersion + "/users/devices";
    }

    /**
     * Returns the same path as getUsersBaseUrl and is used as the GET target for device listings.
     */
    private static String getDevicesUrl() {
        return "" + getUsersBaseUrl();
    }

    /**
     * Target of the PATCH requests that change the current user's profile, sent by
     * requestDeletion, updateStatus and applyProfileUpdate.
     */
    private static String getProfileUpdateUrl() {
        return new UrlBuilder().appendRoot().users().profiles().userProfiles().build();
    }

    /**
     * Extends the update path with a userProfile segment and is used for GET reads of a single
     * profile, either the caller's own or another user's.
     */
    private static String getProfileUrl() {
        return new UrlBuilder().appendRoot().users().profiles().userProfiles().userProfile().build();
    }

    /**
     * Wraps the Uri as the image of a new UserProfileParams and forwards it to requestUserProfile,
     * so the upload-then-patch path applies. A null Uri, or a KandyGeneralException thrown by
     * setImage, is reported as code 2002 and no request is sent.
     */
    @Override
    public final void sendFileTransfer(Uri param, VoidCallback listener) {

        if (param == null) {
            if (listener != null) {
                listener.handleEvent(2002, "invalid userImageUri: " + param);
            }
            return;
        } else {
            UserProfileParams params = new UserProfileParams();
            try {
                params.setImage(param);
                this.requestUserProfile(params, listener);
            } catch (KandyGeneralException e) {
                if (listener != null) {
                    listener.handleEvent(2002, "invalid userImageUri: " + param);
                }
            }
        }

    }

    /**
     * Passes Uri.EMPTY rather than null, so the call gets past the null check in sendFileTransfer
     * and continues down the same image-update path.
     */
    @Override
    public final void sendProfileRequest(VoidCallback listener) {
        this.sendFileTransfer(Uri.EMPTY, listener);
    }

    /**
     * Checks run in a fixed order: params, then access token, then session device ID. The first
     * failure is reported and ends the call. After that the device name and family are set from
     * local device info, and the JSON is sent as a PUT to users/devices/device.
     */
    @Override
    public final void updateDeviceProfile(DeviceProfileParams param, VoidCallback listener) {

        if (param == null) {
            KandyLog.logError("KandyProfileCoreService",
                    "updateDeviceProfile:  invalid KandyDeviceProfileParams");
            if (listener != null) {
                listener.handleEvent(10501, "invalid KandyDeviceProfileParams");
            }
            return;
        }

        // get access token
        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logError("KandyProfileCoreService",
                    "updateDeviceProfile:  invalid device ID");
            if (listener != null) {
                listener.handleEvent(10510, "invalid access token: " + accessToken);
            }
            return;
        }

        // get device id
        String deviceId = KandyCore.getInstance().getStateManager().getSession().getDeviceId();
        // The device ID is read from the session held by KandyCore's state manager; a null ID is
        // reported as 10501.
        if (deviceId == null) {
            KandyLog.logError("KandyProfileCoreService",
                    "updateDeviceProfile:  invalid device ID");
            if (listener != null) {
                listener.handleEvent(10501, "invalid device ID");
            }
            return;
        }

        QueryParams urlParams = HttpQueryBuilder.withKey(accessToken);

        // The model and platform are read from the device info provider at call time and set on
        // param before serialisation, so toJson includes them.
        DeviceInfoProvider deviceInfoProvider = DeviceInfo2.getInstance().getDeviceInfo();
        param.setDeviceName(deviceInfoProvider.getDeviceModel());
        param.setDeviceFamily(deviceInfoProvider.getPlatform());

        JSONObject body = param.toJson();

        // The PUT runs asynchronously; the listener learns the outcome only through
        // DefaultResponseHandler.
        HttpRequestHelper.putAsync(KandyGlobalSettings.getInstance().apiBaseUrl, getUsersBaseUrl() + "/device", urlParams, body, new DefaultResponseHandler(listener));
    }

    /**
     * Lists the user's devices with a GET on the devices path; the access token is the only query
     * value.
     */
    @Override
    public final void requestDevices(ProfileListCallback listener) {
        // get access token
        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            if (listener != null) {
                listener.handleEvent(10510, "invalid access token: " + accessToken);
            }
            return;
        }

        QueryParams urlParams = HttpQueryBuilder.withKey(accessToken);

        // build url
        String url = getDevicesUrl();

        HttpRequestHelper.getAsync(KandyGlobalSettings.getInstance().apiBaseUrl, url, urlParams, new DeviceProfileResponseHandler(listener));

    }

    /**
     * Sends the same GET as requestDevices, with param added under the type query key.
     */
    @Override
    public final void requestDevicesOf(String param, ProfileListCallback listener) {
        // get access token
        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            if (listener != null) {
                listener.handleEvent(10510, "invalid access token: " + accessToken);
            }
            return;
        }

        QueryParams urlParams = HttpQueryBuilder.withKey(accessToken);
        urlParams.put("type", param);

        // build url
        String url = getDevicesUrl();

        HttpRequestHelper.getAsync(KandyGlobalSettings.getInstance().apiBaseUrl, url, urlParams, new DeviceProfileResponseHandler(listener));
    }

    /**
     * Sends an HTTP DELETE to users/devices/multiple with param as the type query value;
     * DefaultResponseHandler passes the result to listener.
     */
    @Override
    public final void requestPreferences(String param, VoidCallback listener) {
        // get access token
        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            if (listener != null) {
                listener.handleEvent(10510, "invalid access token: " + accessToken);
            }
            return;
        }

        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);
        queryParams.put("type", param);

        // build url
        String url = getUsersBaseUrl() + "/multiple";

        // request info
        HttpRequestHelper.deleteAsync(KandyGlobalSettings.getInstance().apiBaseUrl, url, queryParams, new DefaultResponseHandler(listener));
    }

    /**
     * Sends a body-less PATCH to the profile update path with param as the first_name query value.
     * The token check runs before the null check, so when both are missing the listener gets
     * 10510, not 2002.
     */
    @Override
    public final void requestDeletion(String param, VoidCallback listener) {
        // get access token
        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            if (listener != null) {
                listener.handleEvent(10510, "invalid access token: " + accessToken);
            }
            return;
        }
        if (param == null) {
            if (listener != null) {
                listener.handleEvent(2002, "invalid access name: " + param);
            }
            return;
        }
        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);
        queryParams.put("first_name", param);

        // build url
        String url = getProfileUpdateUrl();

        // request info
        HttpRequestHelper.patchAsync(KandyGlobalSettings.getInstance().apiBaseUrl, url, queryParams, null, new DefaultResponseHandler(listener));
    }

    /**
     * Sends the boolean as the string true or false under allowReadNotification, in the query of a
     * body-less PATCH to the profile update path.
     */
    @Override
    public final void updateStatus(boolean param, VoidCallback listener) {

        KandyLog.logDebug("KandyProfileCoreService", "updateAllowSendRead: allowReadNotification: " + param +
                " listener: " + listener);

        // get access token
        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            if (listener != null) {
                listener.handleEvent(10510, "invalid access token: " + accessToken);
            }
            return;
        }

        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);
        queryParams.put("allowReadNotification", Boolean.toString(param));

        // build url
        String url = getProfileUpdateUrl();

        // body
        JSONObject body = null;

        // request info
        HttpRequestHelper.patchAsync(KandyGlobalSettings.getInstance().apiBaseUrl, url, queryParams, body, new DefaultResponseHandler(listener));

    }

    /**
     * Checks the token and then param, and either sends the PATCH right away or uploads the image
     * first. The query parameters are built once here and captured by the upload callback, so
     * applyProfileUpdate adds its fields to that same object later.
     */
    @Override
    public final void requestUserProfile(final UserProfileParams param, final VoidCallback listener) {

        // get access token
        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            if (listener != null) {
                listener.handleEvent(10510, "invalid access token: " + accessToken);
            }
            return;
        }

        if (param == null) {
            KandyLog.logError("KandyProfileCoreService", "updateUser Profile:  userImageUri is null");
            if (listener != null) {
                listener.handleEvent(2002, "invalid params");
            }
            return;
        }

        final QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);

        // to upload or not to upload
        if (param.getImageUri() == null || UserProfileParams.EMPTY_IMAGE.equals(param.getImageUri())) {
            // With no image, or with the EMPTY_IMAGE marker, there is nothing to upload, so the
            // profile PATCH goes out directly.
            applyProfileUpdate(queryParams, param, listener);
        } else {
            // Bridges the cloud upload to the caller. Success triggers the PATCH. Failure passes
            // the upload's code and text on to listener. Progress is forwarded only when listener
            // is itself a MessageCallback.
            MessageCallback callback = new MessageCallback() {
                @Override
                public void onResult() {
                    KandyLog.logDebug("KandyProfileCoreService", "KandyProfileCoreService:uploadWithUpdate():uploadKandyFile():onRequestSucceded() - upload file succeeded");
                    // applyProfileUpdate fetches the token again, so a token that became null
                    // while the upload ran is reported as 10510.
                    applyProfileUpdate(queryParams, param, listener);
                }

                @Override
                public void handleEvent(int errorCode, String errorString) {
                    KandyLog.logDebug("KandyProfileCoreService", "KandyProfileCoreService:uploadWithUpdate():uploadKandyFile():onRequestFailed(): " + errorCode + " error: " + errorString);
                    if (listener != null) {
                        listener.handleEvent(errorCode, errorString);
                    }
                }

                @Override
                public void onMessage(MessageStatusInfo status) {
                    if (listener != null) {
                        // Progress reaches the caller only when the listener it passed also
                        // implements MessageCallback; any other listener sees only the final
                        // result or error.
                        if (listener instanceof MessageCallback) {
                            final MessageCallback mCallback = (MessageCallback) listener;
                            mCallback.onMessage(status);
                        }
                    }
                    KandyLog.logDebug("KandyProfileCoreService", "KandyProfileCoreService:uploadWithUpdate():uploadKandyFile():onProgressUpdate: " + status.getProgress());
                }

            };
            // The object uploaded is param.getUserStatus(), the same object whose UUID
            // applyProfileUpdate later sends as image_details.
            KandyCloudStorage.getInstance().uploadFile(param.getUserStatus(), callback);
        }
    }

    /**
     * Fetches a profile with a GET on the userProfile path, with only the token in the query;
     * ProfileResponseHandler delivers the result to listener.
     */
    @Override
    public final void requestProfile(UserProfileCallback listener) {
        // get access token
        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            if (listener != null) {
                listener.handleEvent(10510, "invalid access token: " + accessToken);
            }
            return;
        }
        QueryParams update = HttpQueryBuilder.withKey(accessToken);

        // build url
        String url = getProfileUrl();

        // request info
        HttpRequestHelper.getAsync(KandyGlobalSettings.getInstance().apiBaseUrl, url, update, new ProfileResponseHandler(listener));
    }

    /**
     * Sends the same GET as requestProfile, plus user_id and domain_name taken from the UserUri. A
     * missing token gives 10510, and a null user gives 2010.
     */
    @Override
    public final void requestPresence(UserUri user, UserProfileCallback listener) {

        // get access token
        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logError("KandyProfileCoreService", "getUserProfile missing UserID");
            if (listener != null) {
                listener.handleEvent(10510, "invalid access token: " + accessToken);
            }

            return;
        }

        if (user == null) {
            if (listener != null) {
                listener.handleEvent(2010, "misssing user id: ");
                KandyLog.logError("KandyProfileCoreService", "getUserProfile: ");
            }
            return;
        }
        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);
        queryParams.put("user_id", user.getUserName());
        queryParams.put("domain_name", user.getDomain());

        // build url
        String url = getProfileUrl();

        // request info
        HttpRequestHelper.getAsync(KandyGlobalSettings.getInstance().apiBaseUrl, url, queryParams, new ProfileResponseHandler(listener));
    }

    /**
     * POSTs to users/profiles a body of the form {"users": [uri, ...]} built from the list. Null
     * entries are skipped, so a list holding only nulls still sends a request with an empty array.
     * A null or empty list is rejected with 2002 before any JSON is built.
     */
    @Override
    public final void requestUsersProfiles(List<UserUri> users, UserProfileListCallback listener) {
        KandyLog.logVerbose("KandyProfileCoreService",
                "getUserProfiles: kandyRecords: " + users + " listener: "
                        + listener);
        // get access token
        String accessToken = HttpQueryBuilder
                .getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logError("KandyProfileCoreService", "getUserProfiles missing UserID");
            if (listener != null) {
                listener.handleEvent(10510,
                        "invalid access token: " + accessToken);
            }

            return;
        }

        if (users == null || users.isEmpty()) {
            if (listener != null) {
                listener.handleEvent(2002,
                        "misssing users id: ");
                KandyLog.logError("KandyProfileCoreService",
                        "getUserProfiles: ");
            }
            return;
        }

        JSONArray jsonArray = new JSONArray();
        for (UserUri user : users) {
            if (user == null) {
                continue;
            }
            jsonArray.put(user.getUri());
        }
        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);

        JSONObject body = new JSONObject();
        // JSONObject.put declares the checked JSONException; if it is thrown, the listener gets
        // 10501 and no request is sent.
        try {
            body.put("users", jsonArray);
        } catch (JSONException e) {
            KandyLog.logError("KandyProfileCoreService",
                    "getUserProfiles: " + e.getLocalizedMessage());
            if (listener != null) {
                listener.handleEvent(10501,
                        "error parsing users id: ");
                KandyLog.logError("KandyProfileCoreService",
                        "getUserProfiles: ");
            }
            return;
        }

        // build url
        String url = new UrlBuilder().appendRoot().users().profiles().build();

        // request info
        HttpRequestHelper.postAsync(KandyGlobalSettings.getInstance().apiBaseUrl, url, queryParams, body, new UsersProfileResponseHandler(
                listener));
    }

    /*
     * Performs Profile update in server
     * param @QueryParams queryParams as QueryUrl Params
     * param @UserProfileParams profileParams Profile info for server update.
     * param @VoidCallback listener for server response.
     */
    static void applyProfileUpdate(QueryParams queryParams, UserProfileParams profileParams, VoidCallback listener) {
        // get access token
        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        // The token is checked again because this method also runs from the upload callback, some
        // time after the check in requestUserProfile.
        if (accessToken == null) {
            if (listener != null) {
                listener.handleEvent(10510, "invalid access token: " + accessToken);
            }
            return;
        }
        // body
        JSONObject body;
        // add first name
        if (profileParams.getFirstName() != null) {
            // These fields go into the caller's queryParams, not the body, so they sit beside the
            // key set by HttpQueryBuilder.withKey.
            queryParams.put("first_name", profileParams.getFirstName());
        }
        if (profileParams.getUserStatus() != null) {
            // A status object without a UUID still sends image_details, as an empty string,
            // instead of leaving the key out.
            UUID id = profileParams.getUserStatus().getUuid();
            String path = id == null ? "" : id.toString();
            queryParams.put("image_details", path);
        }
        // The body is the params serialised by toJson and is sent together with the query fields
        // added above.
        body = profileParams.toJson();

        String url = getProfileUpdateUrl();
        // request info
        HttpRequestHelper.patchAsync(KandyGlobalSettings.getInstance().apiBaseUrl, url, queryParams, body, new DefaultResponseHandler(listener));
    }

    /**
     * Reads the user's voicemail greetings with a GET; VoicemailResponseHandler delivers the
     * response to the KeyValueCallback.
     */
    @Override
    public final void requestVoicemail(KeyValueCallback listener) {

        // get access token
        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            if (listener != null) {
                listener.handleEvent(10510, "access token is null");
            }
            return;
        }
        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);

        // build url
        String url = new UrlBuilder().appendRoot().users().voicemail().greetings().build();

        // request for voice mails
        HttpRequestHelper.getAsync(KandyGlobalSettings.getInstance().apiBaseUrl, url, queryParams, new VoicemailResponseHandler(listener));

    }

    /**
     * Uploads a personal voicemail greeting. The file at the message's Uri path is sent with
     * content_type audio/amr and tagged with the message UUID.
     */
    @Override
    public final void requestMediaInfo(FileMessage param, MessageCallback listener) {
        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);

        if (accessToken == null) {
            if (listener != null) {
                listener.handleEvent(10510, "access token is null");
            }
            return;
        }
        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);
        queryParams.put("content_type", "audio/amr");

        // build url
        String url = new UrlBuilder().appendRoot().users().voicemail().greetings().personal().build();

        // get file
        MediaMessage mediaMessage = (MediaMessage) param;
        // The cast above throws ClassCastException for any FileMessage that is not a MediaMessage.
        // A missing Uri or path is reported as 60001 before any File is built.
        if (mediaMessage.getUri() == null || mediaMessage.getUri().getPath() == null) {
            if (listener != null) {
                listener.handleEvent(60001, "Invalid argument");
            }
            return;
        }

        // The File is built from the Uri's path component alone; the scheme and authority are
        // dropped.
        File file = new File(mediaMessage.getUri().getPath());

        // request for voice mails
        HttpRequestHelper.uploadAsync(param.getUuid(),
                KandyGlobalSettings.getInstance().apiBaseUrl, url, queryParams,
                file, new ObjectResponseHandler(listener));
    }
}
