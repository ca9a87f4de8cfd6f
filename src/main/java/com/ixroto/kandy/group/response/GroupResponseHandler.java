/*
 * Turns group service responses into Group objects and passes them to whichever listener the
 * handler was built with. onSuccess takes the list path when the response has a "groups" array and
 * otherwise parses the response itself as one group; parseSingleGroup fills each Group, calling
 * parseSingleParticipant for every member and owner entry. Only "group_id" and the shape of the
 * member and owner arrays are required; other fields are left unset with a warning. A failure on a
 * required part aborts the whole response and is reported as code 80000 to the set listener.
 */
package com.ixroto.kandy.group.response;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.AddressType;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.group.Group;
import com.ixroto.kandy.api.services.group.GroupParticipant;
import com.ixroto.kandy.api.services.group.GroupUpdateHandler;
import com.ixroto.kandy.api.services.group.GroupsListHandler;
import com.ixroto.kandy.chat.message.content.GroupImage;
import com.ixroto.kandy.response.ResponseHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response handler for group service requests, parsing a single group or a list of groups.
 */
public final class GroupResponseHandler extends ResponseHandler {

    /**
     * Set only by the single-group constructor; the other listener field stays null, and onSuccess
     * uses which one is non-null to choose how to report.
     */
    private GroupUpdateHandler groupListener;
    /**
     * Set only by the list constructor.
     */
    private GroupsListHandler groupsListener;


    /**
     * Also passes the listener to the base handler; groupsListener stays null.
     */
    public GroupResponseHandler(GroupUpdateHandler groupListener) {
        super(groupListener);
        this.groupListener = groupListener;
    }

    /**
     * List counterpart: only groupsListener is set, so parse failures go through the base
     * handler's handleEvent.
     */
    public GroupResponseHandler(GroupsListHandler listener) {
        super(listener);
        this.groupsListener = listener;
    }


    /**
     * Required: "group_id", and, when present, "members" and "owners" as arrays of objects; a
     * failure there throws to onSuccess. Each optional field is read in its own try block, so one
     * missing value does not stop the others.
     */
    private static Group parseSingleGroup(final JSONObject group) throws JSONException,
            KandyGeneralException {
        final Group newGroup = new Group();

        // Normalized and typed as a group address, matching how GroupMessage stores the group id
        // of incoming events.
        final String groupId = UserUri.normalizeUri(group.getString("group_id"));

        newGroup.setGroupId(new UserUri(groupId, AddressType.GROUP));

        //set optional values for new group object
        try {
            newGroup.setName(group.getString("group_name"));
        } catch (JSONException e) {
            KandyLog.logWarn("KandyGroupResponseHandler", "parseSingleGroup:  " + e.getLocalizedMessage());
        }

        try {
            JSONObject img = group.getJSONObject("group_image");
            // An empty image object has no names and leaves the group without an image.
            if (img.names() != null) {
                final GroupImage groupImage = new GroupImage();
                groupImage.fromJson(img);
                newGroup.setImage(groupImage);
            }
        } catch (JSONException e) {
            KandyLog.logWarn("KandyGroupResponseHandler", "parseSingleGroup:  " + e.getLocalizedMessage());
        }

        try {
            newGroup.setMaxParticipants(group.getInt("max_members"));
        } catch (JSONException e) {
            KandyLog.logWarn("KandyGroupResponseHandler", "parseSingleGroup:  " + e.getLocalizedMessage());
        }

        try {
            // The value is passed straight to Date, so it is read as milliseconds since the Unix
            // epoch.
            long milli = group.getLong("creation_time");
            newGroup.setCreationDate(new Date(milli));
        } catch (JSONException e) {
            KandyLog.logWarn("KandyGroupResponseHandler", "parseSingleGroup:  " + e.getLocalizedMessage());
        }

        try {
            boolean muted = group.getBoolean("muted");
            newGroup.setMuted(muted);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyGroupResponseHandler", "parseSingleGroup:  " + e.getLocalizedMessage());
        }

        //parse details for participants and group admins ( owners )
        final List<GroupParticipant> list = new ArrayList<GroupParticipant>();
        // Members and owners go into one list, with owners flagged as admin; an owner who is also
        // listed as a member is that member's entry, flagged as admin.
        if (group.has("members")) {
            final JSONArray participants = group.getJSONArray("members");
            // Entries that lack "full_user_id" or carry an invalid id are logged and skipped
            // instead of failing the group.
            for (int i = 0; i < participants.length(); i++) {
                JSONObject entry = participants.getJSONObject(i);
                GroupParticipant groupParticipant = parseSingleParticipant(entry);
                if (null != groupParticipant) {
                    list.add(groupParticipant);
                } else {
                    KandyLog.logError("KandyGroupResponseHandler", "parseSingleGroup: null participant");
                }
            }

        }
        if (group.has("owners")) {
            final JSONArray admins = group.getJSONArray("owners");
            for (int i = 0; i < admins.length(); i++) {
                JSONObject entry = admins.getJSONObject(i);
                GroupParticipant groupAdmin = parseSingleParticipant(entry);
                if (null != groupAdmin) {
                    // Set before the match check so an owner appended below is already marked
                    // admin.
                    groupAdmin.setAdmin(true);
                    boolean listed = false;
                    // The loop does not stop at the first match, so a URI listed twice among
                    // members has every copy flagged. For members [a, b] and owners [b, c] the
                    // list ends as a, b as admin, c as admin.
                    for (GroupParticipant member : list) {
                        if (member.getParticipant().getUri().equals(groupAdmin.getParticipant().getUri())) {
                            member.setAdmin(true);
                            listed = true;
                        }
                    }
                    if (!listed) {
                        list.add(groupAdmin);
                    }
                } else {
                    KandyLog.logError("KandyGroupResponseHandler", "parseSingleGroup: null admin");
                }
            }
        }

        newGroup.setParticipants(list);

        return newGroup;
    }


    /**
     * Returns null when "full_user_id" is missing or is not a valid user URI; callers log and skip
     * such entries. "muted" is optional and only warns when absent.
     */
    private static GroupParticipant parseSingleParticipant(final JSONObject participant) {
        GroupParticipant newGroupParticipant = null;
        try {
            String userId = participant.getString("full_user_id");
            UserUri uri = new UserUri(userId);
            newGroupParticipant = new GroupParticipant(uri);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyGroupResponseHandler", "parseSingleParticipant:  " + e.getLocalizedMessage());
            return null;
        } catch (KandyGeneralException e) {
            KandyLog.logWarn("KandyGroupResponseHandler", "parseSingleParticipant:  " + e.getLocalizedMessage(), e);
            return null;
        }

        //set optional values for newly created GroupParticipant
        try {
            boolean muted = participant.getBoolean("muted");
            newGroupParticipant.setMuted(muted);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyGroupResponseHandler", "parseSingleParticipant:  " + e.getLocalizedMessage());
        }


        return newGroupParticipant;
    }

    @Override
    public final void onSuccess(JSONObject response) {
        // A null body is reported through the base handler with code 10501 and nothing is parsed.
        if (response == null) {
            handleEvent(10501, " empty response");
            return;
        }

        try {
            //check list of groups or single group case
            if (response.has("groups")) {
                JSONArray groupData = response.getJSONArray("groups");
                // One bad group throws out of the loop, so no partial list reaches the listener;
                // the whole response is reported as invalid instead.
                List<Group> groups = new ArrayList<Group>(groupData.length());
                for (int i = 0; i < groupData.length(); i++) {
                    JSONObject group = groupData.getJSONObject(i);
                    Group singleGroup = parseSingleGroup(group);
                    groups.add(singleGroup);
                }
                //no point do stuff when listener is not set
                if (null != groupsListener) {
                    groupsListener.handleGroups(groups);
                }
            } else {
                // Without a "groups" key the response object is itself the group, so it must carry
                // "group_id" or parsing fails.
                Group singleGroup = parseSingleGroup(response);

                if (null != groupListener) {
                    groupListener.handleGroupUpdate(singleGroup);
                }
            }
        } catch (KandyGeneralException e) {
            KandyLog.logError("KandyGroupResponseHandler", "parseResponse:  " + e.getLocalizedMessage(), e);
            // Parse failures reach groupListener directly. A handler built with a
            // GroupsListHandler reports them through the base handler.
            if (null != groupListener) {
                groupListener.handleEvent(80000, "Invalid response from server");
            } else if (null != groupsListener) {
                handleEvent(80000, "Invalid response from server");
            }
        } catch (JSONException e) {
            KandyLog.logError("KandyGroupResponseHandler", "parseResponse:  " + e.getLocalizedMessage(), e);
            if (null != groupListener) {
                groupListener.handleEvent(80000, "Invalid response from server");
            } else if (null != groupsListener) {
                handleEvent(80000, "Invalid response from server");
            }
        }

    }
}
