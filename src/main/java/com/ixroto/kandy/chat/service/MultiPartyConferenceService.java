/*
 * Sends multi-party conference requests to the REST API for the signed-in user: create a room with
 * invitees, invite, join, leave, read room status and change participant controls. Every method
 * fetches the user access token, checks it and (in most cases) its arguments, then builds query
 * parameters keyed by that token. It may add a JSON body, then fires an asynchronous GET or POST
 * to the API base URL from the global settings. A response handler wraps the caller's listener.
 * Failed checks are reported at once through the listener with an error code and message, and
 * nothing is sent. With a null listener, those failures are silent. Replies to sent requests reach
 * the listener later through the handler. One shared instance is reached through getInstance.
 */
package com.ixroto.kandy.chat.service;

import android.text.TextUtils;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.conference.ConferenceDetailsCallback;
import com.ixroto.kandy.api.services.conference.ConferenceInvitees;
import com.ixroto.kandy.api.services.conference.ConferenceInviteResultHandler;
import com.ixroto.kandy.api.services.conference.ConferenceOrientation;
import com.ixroto.kandy.api.services.conference.ConferenceParticipantActionParams;
import com.ixroto.kandy.api.services.conference.ConferenceRoomCallback;
import com.ixroto.kandy.api.services.conference.NameDisplayMode;
import com.ixroto.kandy.api.services.conference.ParticipantsCallback;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.communication.HttpQueryBuilder;
import com.ixroto.kandy.communication.HttpRequestHelper;
import com.ixroto.kandy.communication.QueryParams;
import com.ixroto.kandy.conference.BaseConferenceService;
import com.ixroto.kandy.conference.handler.ConferenceCreateAndInviteResponseHandler;
import com.ixroto.kandy.conference.handler.ConferenceInviteResponseHandler;
import com.ixroto.kandy.conference.handler.ConferenceRoomDetailsResponseHandler;
import com.ixroto.kandy.conference.handler.ConferenceUpdateParticipantActionsResponseHandler;
import com.ixroto.kandy.response.DefaultResponseHandler;
import com.ixroto.kandy.response.UrlBuilder;
import com.ixroto.kandy.settings.KandyGlobalSettings;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MultiPartyConferenceService extends BaseConferenceService {

    private static final String TAG = "KandyMultiPartyConferenceCoreService";

    /**
     * Holds the single instance once getInstance has created it; it is kept in this static field
     * afterwards.
     */
    private static MultiPartyConferenceService instance = null;

    /**
     * annotation must be non-null, because toString is called on it unconditionally; invitees and
     * orientation may be null. The POST goes out even when invitees is null or yields no JSON, in
     * which case the body is null and pin_request and orientation are dropped.
     */
    @Override
    public final void createConferenceRoom(final Boolean pinRequest, final NameDisplayMode annotation, final ConferenceInvitees invitees, final ConferenceOrientation orientation, final ConferenceRoomCallback listener) {
        //Checking whether user is signed in or not

        KandyLog.logDebug(TAG, "createRoomAndInvite: " + "annotation: " + annotation + " invitees: " + invitees + " listener: " + listener);

        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        // Only a null token is rejected here, with code 10510; an empty string passes through,
        // unlike getConferenceRoomDetails and updateParticipantActions, which use
        // TextUtils.isEmpty.
        if (accessToken == null) {
            KandyLog.logError(TAG, "createRoomAndInvite:  invalid accessToken");
            if (listener != null) {
                listener.handleEvent(10510, "invalid access token");
            }
            return;
        }

        QueryParams params = HttpQueryBuilder.withKey(accessToken);
        // The name display mode travels as the annotate query parameter, not in the body.
        params.put("annotate", annotation.toString());

        JSONObject postData = null;
        if (invitees != null) {
            postData = invitees.toJson();
        }

        // pin_request and orientation are merged into the invitees object itself, so the server
        // receives one flat JSON body containing the invitee fields plus these two keys.
        if (postData != null) {
            try {
                // A failure to add pin_request aborts the whole call with code 2002 before any
                // request is made.
                postData.put("pin_request", pinRequest);
            } catch (JSONException e) {
                KandyLog.logError(TAG, "createRoomAndInvite:  " + e.getLocalizedMessage());
                if (listener != null) {
                    listener.handleEvent(2002, "invalid pinRequest parameter");
                }
                return;
            }

            if (orientation != null) {
                JSONObject postDataOrientation = orientation.toJson();
                try {
                    // Unlike pin_request, a failure to add orientation only logs a warning, and
                    // the room is still requested without it.
                    postData.put("orientation", postDataOrientation);
                } catch (JSONException e) {
                    KandyLog.logWarn(TAG, "createRoomAndInvite:  " + e.getLocalizedMessage());
                }
            }
        }
        String apiBaseUrl = KandyGlobalSettings.getInstance().apiBaseUrl;
        String endpoint = new UrlBuilder().appendRoot().users().mpv().conference().build();
        // Returns before the server replies; ConferenceCreateAndInviteResponseHandler later passes
        // the outcome to listener.
        HttpRequestHelper.postAsync(apiBaseUrl, endpoint, params, postData, new ConferenceCreateAndInviteResponseHandler(listener));
    }

    /**
     * Checks run in a fixed order: token, conference id, invitees, then invitee JSON. The first
     * one that fails reports to listener and stops the call, so only the earliest problem is ever
     * reported.
     */
    @Override
    public final void inviteParticipants(final String conferenceId, final ConferenceInvitees invitees, final ConferenceInviteResultHandler listener) {
        //Checking whether user is signed in or not

        KandyLog.logDebug(TAG, "invite: " + "conferenceId: " + conferenceId + " invitees: " + invitees + " listener: " + listener);

        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logError(TAG, "getPersonalAddressBook:  invalid accessToken");
            if (listener != null) {
                listener.handleEvent(10510, "invalid access token");
            }
            return;
        }

        if (TextUtils.isEmpty(conferenceId)) {
            KandyLog.logError(TAG, "inviteUsersToRoom:  invalid room id");
            if (listener != null) {
                listener.handleEvent(2002, "room id can not be null");
            }
            return;
        }

        // The query parameters are built before the invitees checks; if those checks fail, the
        // parameters are simply discarded.
        QueryParams params = HttpQueryBuilder.withKey(accessToken);
        params.put("conference_id", conferenceId);

        if (invitees == null) {
            KandyLog.logError(TAG, "inviteUsersToRoom:  missing invitees");
            if (listener != null) {
                listener.handleEvent(2002, "room id can not be null");
            }
            return;
        }

        JSONObject postData = invitees.toJson();
        // A non-null invitees object can still yield no JSON, which is reported separately with
        // code 10501 rather than 2002.
        if (postData == null) {
            KandyLog.logError(TAG, "inviteUsersToRoom:  missing invitees");
            if (listener != null) {
                listener.handleEvent(10501, "failed to parse invitees");
            }
            return;
        }
        String apiBaseUrl = KandyGlobalSettings.getInstance().apiBaseUrl;
        String endpoint = new UrlBuilder().appendRoot().users().mpv().invite().build();
        // The body is exactly the invitees JSON, with no extra keys, unlike createConferenceRoom.
        HttpRequestHelper.postAsync(apiBaseUrl, endpoint, params, postData, new ConferenceInviteResponseHandler(listener));
    }

    /**
     * Posts with no body; the conference id, optional nick name and event registration flag all go
     * in query parameters.
     */
    @Override
    public final void joinConferenceRoom(final String conferenceId, final String nickName, final VoidCallback listener) {
        //Checking whether user is signed in or not

        KandyLog.logDebug(TAG, "join: " + "conferenceId: " + conferenceId + " nickName: " + nickName + " listener: " + listener);

        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logError(TAG, "getPersonalAddressBook:  invalid accessToken");
            if (listener != null) {
                listener.handleEvent(10510, "invalid access token");
            }
            return;
        }

        // A null or empty conference id is rejected with code 2002 before any parameters are
        // built.
        if (TextUtils.isEmpty(conferenceId)) {
            KandyLog.logError(TAG, "getPersonalAddressBook:  invalid missing conference id");
            if (listener != null) {
                listener.handleEvent(2002, "missing conference id");
            }
            return;
        }

        QueryParams params = HttpQueryBuilder.withKey(accessToken);
        params.put("conference_id", conferenceId);
        // A null or empty nick name is left out of the query rather than sent as an empty value.
        if (!TextUtils.isEmpty(nickName)) {
            params.put("user_nick_name", nickName);
        }
        // register_for_event is always sent as the string "true", so every join asks to be
        // registered for conference events.
        params.put("register_for_event", Boolean.toString(true));
        String apiBaseUrl = KandyGlobalSettings.getInstance().apiBaseUrl;
        String endpoint = new UrlBuilder().appendRoot().users().mpv().join().build();
        HttpRequestHelper.postAsync(apiBaseUrl, endpoint, params, null, new DefaultResponseHandler(listener));
    }

    /**
     * Only the access token is checked here; conferenceId is put into the query as given.
     */
    @Override
    public final void endConferenceRoom(final String conferenceId, final VoidCallback listener) {
        //Checking whether user is signed in or not

        KandyLog.logDebug(TAG, "leave: " + "conferenceId: " + conferenceId + " listener: " + listener);

        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (accessToken == null) {
            KandyLog.logError(TAG, "getPersonalAddressBook:  invalid accessToken");
            if (listener != null) {
                listener.handleEvent(10510, "invalid access token");
            }
            return;
        }

        QueryParams params = HttpQueryBuilder.withKey(accessToken);
        params.put("conference_id", conferenceId);
        String apiBaseUrl = KandyGlobalSettings.getInstance().apiBaseUrl;
        String endpoint = new UrlBuilder().appendRoot().users().mpv().leave().build();
        // Posts to the leave endpoint with no body; DefaultResponseHandler passes the reply to the
        // VoidCallback.
        HttpRequestHelper.postAsync(apiBaseUrl, endpoint, params, null, new DefaultResponseHandler(listener));
    }

    /**
     * Of this class's methods, only this one uses GET: room status is read with query parameters
     * and no body.
     */
    @Override
    public final void getConferenceRoomDetails(final String conferenceId, final ConferenceDetailsCallback listener) {
        //Checking whether user is signed in or not

        KandyLog.logDebug(TAG, "getRoomDetails: " + "conferenceId: " + conferenceId + " listener: " + listener);

        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        // TextUtils.isEmpty rejects both a null and an empty token, so either gives code 10510.
        if (TextUtils.isEmpty(accessToken)) {
            KandyLog.logError(TAG, "getRoomDetails:  invalid accessToken");
            if (listener != null) {
                listener.handleEvent(10510, "invalid access token");
            }
            return;
        }
        if (TextUtils.isEmpty(conferenceId)) {
            KandyLog.logError(TAG, "getRoomDetails:  invalid missing conference id");
            if (listener != null) {
                listener.handleEvent(2002, "missing conference id");
            }
            return;
        }

        QueryParams params = HttpQueryBuilder.withKey(accessToken);
        params.put("conference_id", conferenceId);
        String apiBaseUrl = KandyGlobalSettings.getInstance().apiBaseUrl;
        String endpoint = new UrlBuilder().appendRoot().users().mpv().status().build();
        // ConferenceRoomDetailsResponseHandler turns the reply into the details passed to
        // listener, after this method has returned.
        HttpRequestHelper.getAsync(apiBaseUrl, endpoint, params, new ConferenceRoomDetailsResponseHandler(listener));

    }

    /**
     * The body has the form {"control_participants": [ ... ]}, with one array entry per list
     * element, each produced by that element's toJson.
     */
    @Override
    public final void updateParticipantActions(final String conferenceId, final List<ConferenceParticipantActionParams> participantActionParams, final ParticipantsCallback listener) {
        //Checking whether user is signed in or not

        KandyLog.logDebug(TAG, "updateParticipantActions: " + "conferenceId: " + conferenceId + " participantActionParams: " + participantActionParams + " listener: " + listener);

        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (TextUtils.isEmpty(accessToken)) {
            KandyLog.logError(TAG, "updateParticipantActions:  invalid accessToken");
            if (listener != null) {
                listener.handleEvent(10510, "invalid access token");
            }
            return;
        }

        if (TextUtils.isEmpty(conferenceId)) {
            KandyLog.logError(TAG, "updateParticipantActions:  invalid missing conference id");
            if (listener != null) {
                listener.handleEvent(2002, "missing conference id");
            }
            return;
        }
        // An empty list is rejected like a null one with code 2002, so a sent request always
        // carries at least one participant action.
        if (participantActionParams == null || participantActionParams.size() <= 0) {
            KandyLog.logError(TAG, "updateParticipantActions:  invalid participant action params");
            if (listener != null) {
                listener.handleEvent(2002, "invalid participant action params");
            }
            return;

        }

        JSONObject postData = new JSONObject();
        JSONArray participantsArray = new JSONArray();
        // Entries keep list order; for example, a list of three params produces a three-element
        // control_participants array in the same order.
        for (ConferenceParticipantActionParams participantActionParam : participantActionParams) {
            participantsArray.put(participantActionParam.toJson());
        }
        try {
            postData.put("control_participants", participantsArray);
        } catch (JSONException e) {
            KandyLog.logError(TAG, "updateParticipantActions:  " + e.getLocalizedMessage());
            if (listener != null) {
                listener.handleEvent(2002, "invalid participant action params");
            }
            return;
        }

        QueryParams params = HttpQueryBuilder.withKey(accessToken);
        params.put("conference_id", conferenceId);
        String apiBaseUrl = KandyGlobalSettings.getInstance().apiBaseUrl;
        String endpoint = new UrlBuilder().appendRoot().users().mpv().control().build();
        // Returns before the server replies; ConferenceUpdateParticipantActionsResponseHandler
        // later passes the result to listener.
        HttpRequestHelper.postAsync(apiBaseUrl, endpoint, params, postData, new ConferenceUpdateParticipantActionsResponseHandler(listener));
    }

    /* Don't allow the creation of another instance of this class */
    private MultiPartyConferenceService() {

    }

    /**
     * synchronized so that concurrent first calls cannot create two instances; later calls return
     * the stored one.
     */
    public static synchronized MultiPartyConferenceService getInstance() {
        if (instance == null) {
            instance = new MultiPartyConferenceService();
        }
        return instance;
    }
}
