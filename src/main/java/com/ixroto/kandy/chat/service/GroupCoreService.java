/*
 * Singleton service that turns group operations into asynchronous REST calls against the
 * chat-groups API at the global API base URL. Each public entry point first reads the user access
 * token and validates its arguments. A failure is reported once to the handler with a numeric code
 * and the method returns. Otherwise it builds a keyed QueryParams and, where needed, a JSON body,
 * and hands a GroupResponseHandler or DefaultResponseHandler to HttpRequestHelper. Creating a
 * group or changing its icon may first upload the thumbnail to cloud storage, after which
 * CreateGroupCallback or UpdateGroupCallback calls the static sendCreateGroup or sendUpdateGroup
 * helper.
 */
package com.ixroto.kandy.chat.service;

import android.net.Uri;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.UriCallback;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.services.group.GroupMediaItem;
import com.ixroto.kandy.api.services.group.GroupUpdateHandler;
import com.ixroto.kandy.api.services.group.GroupsListHandler;
import com.ixroto.kandy.api.services.group.MediaStorageConfig;
import com.ixroto.kandy.communication.HttpQueryBuilder;
import com.ixroto.kandy.communication.HttpRequestHelper;
import com.ixroto.kandy.communication.QueryParams;
import com.ixroto.kandy.config.SdkConfig;
import com.ixroto.kandy.chat.message.content.GroupImage;
import com.ixroto.kandy.chat.message.content.MediaMessage;
import com.ixroto.kandy.group.BaseGroupCoreService;
import com.ixroto.kandy.group.response.GroupResponseHandler;
import com.ixroto.kandy.response.DefaultResponseHandler;
import com.ixroto.kandy.response.ServiceRequest;
import com.ixroto.kandy.cloud.storage.KandyCloudStorage;
import com.ixroto.kandy.settings.KandyGlobalSettings;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link GroupCoreService} is responsible for the management of groups,
 * i.e.: create, update and query groups and their members.
 */
public final class GroupCoreService extends BaseGroupCoreService {


    /**
     * Created once in the private constructor and returned unchanged by getMediaStorageConfig.
     * Because the service is a singleton, there is one such config for the single instance.
     */
    private MediaStorageConfig groupInfo;

    /**
     * Method creates a group
     *
     * @param groupParams         Group object to be created
     * @param groupListener listener
     */
    @Override
    public void createGroup(GroupMediaItem groupParams, final GroupUpdateHandler groupListener) {

        KandyLog.logDebug("IKandyGroupCoreService", "createGroup: groupParams: " + groupParams);

        // The token is checked before the group item, so a call with neither reports only 10510.
        // Every validation failure notifies the listener at most once and returns without a
        // network request.
        final String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logError("IKandyGroupCoreService", "createGroup:  invalid accessToken");
            if (groupListener != null) {
                groupListener.handleEvent(10510, "invalid access token");
            }
            return;
        }

        if (groupParams == null) {
            KandyLog.logError("IKandyGroupCoreService", "createGroup:  invalid group params");
            if (groupListener != null) {
                groupListener.handleEvent(2002, "invalid group params");
            }
            return;
        }

        // When a thumbnail exists, this same query object is carried into the upload callback. The
        // create request is therefore keyed with the token read here, not one read after the
        // upload finishes.
        final QueryParams query = HttpQueryBuilder.withKey(accessToken);

        // With a thumbnail, the request is deferred: the file is uploaded first and
        // CreateGroupCallback sends the create request on success. Without a thumbnail, the
        // request goes out immediately.
        if (groupParams.getThumbnail() != null) {
            KandyCloudStorage.getInstance()
                    .uploadFile(groupParams.getThumbnail(), new CreateGroupCallback(this, groupListener, query, groupParams));
        } else {
            sendCreateGroup(query, groupParams, groupListener);
        }
    }

    /**
     * Shared by createGroup and CreateGroupCallback, so it makes no token or null checks of its
     * own and groupParams must be non-null. The body is POSTed to the chat-groups collection URL,
     * and GroupResponseHandler parses the reply for the listener.
     */
    static void sendCreateGroup(final QueryParams query, GroupMediaItem groupParams, final GroupUpdateHandler groupListener) {
        // create json to upload and send to remote server
        JSONObject jsonRequest = new JSONObject();
        try {
            // The name is sent as "group_name". A null name omits the key instead of sending a JSON
            // null.
            if (groupParams.getName() != null) {
                jsonRequest.put("group_name", groupParams.getName());
            }
            JSONObject imageJson = null;
            // The thumbnail must be a GroupImage here, since it is cast before toJson() is called.
            // A null JSON result just leaves group_image out of the body.
            if (groupParams.getThumbnail() != null) {
                imageJson = ((GroupImage) groupParams.getThumbnail()).toJson();
            }
            if (imageJson != null) {
                jsonRequest.put("group_image", imageJson);
            }
        } catch (JSONException e) {
            if (groupListener != null) {
                groupListener.handleEvent(10501, "Invalid response from server");
            }
            return;
        }

        HttpRequestHelper.postAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                getGroupsUrl(),
                query, jsonRequest,
                new GroupResponseHandler(groupListener));
    }

    /**
     * PUTs an update for an existing group. group_id comes from the UserUri's user name, and the
     * name and image are included only when set, so an item with neither sends just group_id.
     * renameGroup, updateGroupIcon and UpdateGroupCallback call it after their own checks, so
     * groupId must be non-null.
     */
    static void sendUpdateGroup(UserUri groupId, final QueryParams query, GroupMediaItem groupParam, final GroupUpdateHandler groupListener) {
        // create json to upload and send to remote server
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("group_id", groupId.getUserName());
            if (groupParam.getName() != null) {
                jsonRequest.put("group_name", groupParam.getName());
            }
            JSONObject imageJson = null;
            if (groupParam.getThumbnail() != null) {
                // The thumbnail must be a MediaMessage here, since it is cast before toJson() is
                // called.
                imageJson = ((MediaMessage) groupParam.getThumbnail()).toJson();
            }
            if (imageJson != null) {
                jsonRequest.put("group_image", imageJson);
            }
        } catch (JSONException e) {
            if (groupListener != null) {
                groupListener.handleEvent(10501, "Invalid response from server");
            }
            return;
        }

        HttpRequestHelper.putAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                getGroupUrl(),
                query, jsonRequest,
                new GroupResponseHandler(groupListener));
    }

    /**
     * Validates the token, the group id and the image URI in that order, then loads the image into
     * a new GroupMediaItem. A KandyGeneralException from loading prints its stack trace and is
     * reported as an invalid image with 2002.
     */
    @Override
    public void updateGroupIcon(final UserUri groupId, Uri groupImage, final GroupUpdateHandler groupListener) {

        final String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logError("IKandyGroupCoreService", "sendMessage:  invalid accessToken");
            if (groupListener != null) {
                groupListener.handleEvent(10510, "invalid access token");
            }
            return;
        }

        if (groupId == null) {
            KandyLog.logError("IKandyGroupCoreService", "updateGroup:  group id is null");
            if (groupListener != null) {
                groupListener.handleEvent(2002, "invalid group id");
            }
            return;
        }

        if (groupImage == null) {
            KandyLog.logError("IKandyGroupCoreService", "updateGroup:  groupImageItem is null");
            if (groupListener != null) {
                groupListener.handleEvent(2002, "invalid group image");
            }
            return;
        }

        final QueryParams query = HttpQueryBuilder.withKey(accessToken);

        final GroupMediaItem groupParam = new GroupMediaItem();
        try {
            groupParam.loadFromUri(groupImage);
        } catch (KandyGeneralException e) {
            e.printStackTrace();
            if (groupListener != null) {
                groupListener.handleEvent(2002, "invalid group image");
            }
            return;
        }


        // The upload happens only when the loaded item carries a URI that is neither null nor
        // ServiceRequest.EMPTY_URI. In that case the item's thumbnail is uploaded and
        // UpdateGroupCallback sends the update afterwards. Otherwise the update is sent at once.
        if (groupParam.getUri() != null && !ServiceRequest.EMPTY_URI.equals(groupParam.getUri())) {
            KandyCloudStorage.getInstance()
                    .uploadFile(groupParam.getThumbnail(), new UpdateGroupCallback(this, groupListener, groupId, query, groupParam));
        } else {
            sendUpdateGroup(groupId, query, groupParam, groupListener);
        }
    }

    @Override
    public void addParticipants(UserUri groupId, List<UserUri> participants, final GroupUpdateHandler groupUpdateHandler) {

        // Failure codes follow the same pattern as the other entry points: 10510 for a missing
        // token and 2002 for a bad argument.
        KandyLog.logDebug("IKandyGroupCoreService", "addParticipants: groupId: " + groupId + " participants: " + participants);

        final String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logError("IKandyGroupCoreService", "addParticipants:  invalid accessToken");
            if (groupUpdateHandler != null) {
                groupUpdateHandler.handleEvent(10510, "invalid access token");
            }
            return;
        }

        if (groupId == null) {
            KandyLog.logError("IKandyGroupCoreService", "addParticipants:  group id is null");
            if (groupUpdateHandler != null) {
                groupUpdateHandler.handleEvent(2002, "invalid group id");
            }
            return;
        }

        // A null or empty list is rejected with 2002, so this method never sends an empty members
        // array.
        if (participants == null || participants.isEmpty()) {
            KandyLog.logError("IKandyGroupCoreService", "addParticipants:  invalid participants params");
            if (groupUpdateHandler != null) {
                groupUpdateHandler.handleEvent(2002, "invalid participants params");
            }
            return;
        }

        final QueryParams query = HttpQueryBuilder.withKey(accessToken);

        // Members are identified by each participant's full URI, while the group is identified
        // only by its user name.
        JSONArray jsonParticipants = new JSONArray();
        for (UserUri participant : participants) {
            jsonParticipants.put(participant.getUri());
        }

        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("group_id", groupId.getUserName());
            jsonRequest.put("members", jsonParticipants);
        } catch (JSONException e) {
            if (groupUpdateHandler != null) {
                groupUpdateHandler.handleEvent(10501, "Invalid response from server");
            }
            return;
        }

        // Adding is a POST of group_id and members to sdkVersion +
        // /users/chatgroups/chatgroup/members.
        HttpRequestHelper.postAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                getMembersUrl(),
                query, jsonRequest,
                new GroupResponseHandler(groupUpdateHandler));
    }

    @Override
    public void removeParticipants(UserUri groupId, List<UserUri> participants, final GroupUpdateHandler groupUpdateHandler) {

        KandyLog.logDebug("IKandyGroupCoreService", "IKandyGroupCoreService:removeParticipants: participants removed");

        final String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logError("IKandyGroupCoreService", "removeParticipants:  invalid accessToken");
            if (groupUpdateHandler != null) {
                groupUpdateHandler.handleEvent(10510, "invalid access token");
            }
            return;
        }

        if (groupId == null) {
            KandyLog.logError("IKandyGroupCoreService", "removeParticipants:  group id is null");
            if (groupUpdateHandler != null) {
                groupUpdateHandler.handleEvent(2002, "invalid group id");
            }
            return;
        }

        if (participants == null || participants.isEmpty()) {
            KandyLog.logError("IKandyGroupCoreService", "removeParticipants:  invalid participants params");
            if (groupUpdateHandler != null) {
                groupUpdateHandler.handleEvent(2002, "invalid participants params");
            }
            return;
        }

        JSONArray jsonParticipants = new JSONArray();
        for (UserUri user : participants) {
            jsonParticipants.put(user.getUri());
        }

        // deleteAsync is called without a body, so group_id and the members array go as query
        // parameters. The array is serialized with JSONArray.toString(), and the request uses the
        // same members URL that addParticipants posts to.
        final QueryParams query = HttpQueryBuilder.withKey(accessToken);
        query.put("group_id", groupId.getUserName());
        query.put("members", jsonParticipants.toString());

        HttpRequestHelper.deleteAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                getMembersUrl(),
                query,
                new GroupResponseHandler(groupUpdateHandler));
    }

    @Override
    public void deleteGroup(UserUri groupId, GroupUpdateHandler groupListener) {
        KandyLog.logDebug("IKandyGroupCoreService", "IKandyGroupCoreService:getGroupById()");

        final String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logError("IKandyGroupCoreService", "getGroupById:  invalid accessToken");
            if (groupListener != null) {
                groupListener.handleEvent(10510, "invalid access token");
            }
            return;
        }

        if (groupId == null) {
            KandyLog.logError("IKandyGroupCoreService", "getGroupById:  group id is null");
            if (groupListener != null) {
                groupListener.handleEvent(2002, "invalid group id");
            }
            return;
        }

        // The request is a GET on the single-group URL with group_id as a query parameter. The
        // reply reaches the listener through GroupResponseHandler, and updateGroupSettings reuses
        // this call to obtain the group record.
        final QueryParams query = HttpQueryBuilder.withKey(accessToken);
        query.put("group_id", groupId.getUserName());

        HttpRequestHelper.getAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                getGroupUrl(),
                query,
                new GroupResponseHandler(groupListener));
    }

    @Override
    public void registerGroupListener(GroupsListHandler groupListener) {

        KandyLog.logDebug("IKandyGroupCoreService", "getMyGroups: ");

        final String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logError("IKandyGroupCoreService", "getMyGroups:  invalid accessToken");
            if (groupListener != null) {
                groupListener.handleEvent(10510, "invalid access token");
            }
            return;
        }

        final QueryParams query = HttpQueryBuilder.withKey(accessToken);

        // Only the token is needed. This is a GET on the chat-groups collection URL with no
        // further parameters, and GroupResponseHandler turns the reply into events for the
        // GroupsListHandler.
        HttpRequestHelper.getAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                getGroupsUrl(),
                query,
                new GroupResponseHandler(groupListener));
    }

    @Override
    public void updateGroupInfo(final UserUri groupId, final VoidCallback groupUpdateHandler) {
        final String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logError("IKandyGroupCoreService", "leaveGroup:  invalid accessToken");
            if (groupUpdateHandler != null) {
                groupUpdateHandler.handleEvent(10510, "invalid access token");
            }
            return;
        }

        if (groupId == null) {
            KandyLog.logError("IKandyGroupCoreService", "leaveGroup:  group id is null");
            if (groupUpdateHandler != null) {
                groupUpdateHandler.handleEvent(2002, "invalid group id");
            }
            return;
        }

        KandyLog.logDebug("IKandyGroupCoreService", "IKandyGroupCoreService:leaveGroup: group " + groupId.getUri());

        final QueryParams query = HttpQueryBuilder.withKey(accessToken);
        query.put("group_id", groupId.getUserName());

        // Sends a DELETE to the members URL plus /membership, with group_id in the query and the
        // user token as key. The reply goes to the VoidCallback through DefaultResponseHandler.
        HttpRequestHelper.deleteAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                getMembersUrl() + "/membership",
                query,
                new DefaultResponseHandler(groupUpdateHandler));
    }

    // ---------------- implementation for singleton

    private static GroupCoreService instance;

    private GroupCoreService() {
        KandyLog.logDebug("IKandyGroupCoreService", "initialize IKandyGroupCoreService");
        groupInfo = new MediaStorageConfig();
    }

    /**
     * Lazily creates the single instance. The method is synchronized so that concurrent first
     * calls cannot build two services, each with its own MediaStorageConfig.
     */
    public synchronized static GroupCoreService getInstance() {
        if (instance == null) {
            instance = new GroupCoreService();
        }
        return instance;
    }

    /**
     * Returns the base URL of the chat groups API.
     *
     * @return GROUP URL
     */
    private static String getGroupsUrl() {
        // The URL builders form a chain: the collection path is sdkVersion + /users/chatgroups, a
        // single group appends /chatgroup, and members append /members. Each path is passed to
        // HttpRequestHelper together with apiBaseUrl.
        return  SdkConfig.sdkVersion + "/users/chatgroups";
    }

    private static String getGroupUrl() {
        return getGroupsUrl() + "/chatgroup";
    }

    private static String getMembersUrl() {
        return getGroupUrl() + "/members";
    }

    /**
     * Returns the {@link MediaStorageConfig} created with this service.
     *
     * @return MediaStorageConfig data
     */
    @Override
    public MediaStorageConfig getMediaStorageConfig() {
        return groupInfo;
    }

    @Override
    public void updateGroupSettings(final UserUri groupId, final UriCallback myDownloadHandler) {

        // Chains two requests. deleteGroup fetches the group, then GroupImageFetchHandler
        // downloads its image and reports the file URI or an error to myDownloadHandler.
        // Validation failures inside deleteGroup reach myDownloadHandler through the same handler.
        deleteGroup(groupId, new GroupImageFetchHandler(this, myDownloadHandler));
    }

    @Override
    public void renameGroup(final UserUri groupId, final String newGroupName, GroupUpdateHandler groupListener) {

        final String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logError("IKandyGroupCoreService", "sendMessage:  invalid accessToken");
            if (groupListener != null) {
                groupListener.handleEvent(10510, "invalid access token");
            }
            return;
        }

        if (groupId == null) {
            KandyLog.logError("IKandyGroupCoreService", "updateGroup:  group id is null");
            if (groupListener != null) {
                groupListener.handleEvent(2002, "invalid group id");
            }
            return;
        }

        // Only null is rejected, so an empty name passes and is sent as an empty group_name.
        if (newGroupName == null) {
            KandyLog.logError("IKandyGroupCoreService", "updateGroup:  groupName is null");
            if (groupListener != null) {
                groupListener.handleEvent(2002, "invalid group name");
            }
            return;
        }

        final QueryParams query = HttpQueryBuilder.withKey(accessToken);

        // Only the name is set, so the update body holds just group_id and
        // group_name.
        final GroupMediaItem groupParam = new GroupMediaItem();
        groupParam.setName(newGroupName);

        sendUpdateGroup(groupId, query, groupParam, groupListener);

    }

    @Override
    public void leaveGroup(final UserUri groupId, final GroupUpdateHandler groupListener) {

        final String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logError("IKandyGroupCoreService", "leaveGroup:  invalid accessToken");
            if (groupListener != null) {
                groupListener.handleEvent(10510, "invalid access token");
            }
            return;
        }

        if (groupId == null) {
            KandyLog.logError("IKandyGroupCoreService", "leaveGroup:  group id is null");
            if (groupListener != null) {
                groupListener.handleEvent(2002, "invalid group id");
            }
            return;
        }

        KandyLog.logDebug("IKandyGroupCoreService", "IKandyGroupCoreService:removeGroupImage: group " + groupId.getUri());

        // After its own token and id checks, this delegates to updateGroupIcon with
        // ServiceRequest.EMPTY_URI. The outcome then follows that method's image loading and
        // update path, and updateGroupIcon reads the token again.
        updateGroupIcon(groupId, ServiceRequest.EMPTY_URI, groupListener);
    }

}
