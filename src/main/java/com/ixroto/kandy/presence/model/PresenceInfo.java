package com.ixroto.kandy.presence.model;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.dates.DateProvider;
import com.ixroto.kandy.events.model.JsonSerializable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presence model object.
 */
public final class PresenceInfo implements DateProvider, JsonSerializable {

    private static final String TAG = "KandyPresence";
    /**
     * Date of last seen of {@link UserUri} associated with this {@link PresenceInfo}.
     */
    private Date lastSeen;

    /**
     * The {@link UserUri} corresponding to this presence.
     */
    private UserUri user;

    /**
     * Set UserUri for this presence.
     *
     * @param user user to set.
     */
    public void setUser(UserUri user) {
        this.user = user;
    }

    /**
     * Set LastSeen Date for this presence.
     *
     * @param lastSeen last seen date to set.
     */
    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        // A null object leaves both fields unchanged.
        if (jsonObject == null) {
            return;
        }
        try {
            user = new UserUri(jsonObject.getString("full_user_id"));
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "initFromJson:  " + e.getLocalizedMessage(), e);
        } catch (KandyGeneralException e) {
            KandyLog.logError(TAG, "initFromJson:  " + e.getLocalizedMessage(), e);
        }
        // A lastSeen set earlier through setLastSeen is kept. Only a null one is read from
        // last_seen, as epoch milliseconds.
        if (lastSeen == null) {
            try {
                lastSeen = new Date(jsonObject.getLong("last_seen"));
            } catch (JSONException e) {
                e.printStackTrace();
                KandyLog.logWarn(TAG, "initFromJson:  " + e.getLocalizedMessage(), e);
            }
        }
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    @Override
    public Date getDate() {
        return lastSeen;
    }
}
