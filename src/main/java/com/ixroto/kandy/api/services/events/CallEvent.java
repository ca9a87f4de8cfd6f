/*
 * Turns the call fields of an event's JSON into this object after the base event has parsed its
 * own part. Each key is read in its own try block, so a missing or malformed key only logs and
 * leaves that field as it was, while the other keys still load. A PSTN source is rewritten into an
 * ordinary user URI and marks the event as PSTN. Subclasses run this parse first and then add
 * their own keys, and they may replace the session data through setSessionData.
 */
package com.ixroto.kandy.api.services.events;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.call.core.base.UriUtils;
import com.ixroto.kandy.events.model.KandyEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base model class for events related to VoIP calls.
 */
public abstract class CallEvent extends KandyEvent {
    /**
     * Set only by the PSTN source rewrite in fromJson or by setPstn; otherwise it stays false.
     */
    private boolean     pstn;
    private boolean     video;
    private UserUri     source;
    private UserUri     destination;
    private String      via;
    private String      callId;

	/**
	 * Taken from "session_data", but a subclass may replace it after this parse; it is also what
	 * getSessionId returns.
	 */
	private String	    sessionData;
	
	public final void setSource(final UserUri source) {
        this.source = source;
    }
	public final void setSessionData(final String sessionData) {
		this.sessionData = sessionData;
	}
    @Override
    public void fromJson(final JSONObject jsonObject) {
        super.fromJson(jsonObject);

        try {
            // If "is_video" is absent, video keeps its earlier value, which is false for a fresh
            // event.
            this.video = jsonObject.getBoolean("is_video");
        } catch (JSONException e) {
            KandyLog.logWarn("KandyCallEvent", "initFromJson:  " + e.getLocalizedMessage());
        }

        String uri;
		try {
			uri = UserUri.normalizeUri(jsonObject.getString("source"));
			source = new UserUri(uri);
			// PSTN sources are converted to a regular user URI
			if (UriUtils.isPstnUri(source.getUri())) {
				uri = UriUtils.getPstnAddress(source.getUserName());
				source = new UserUri(UserUri.normalizeUri(uri));
				pstn = true;
			}
		} catch (JSONException e) {
			KandyLog.logWarn("KandyCallEvent", "initFromJson:  " + e.getLocalizedMessage());
		} catch (KandyGeneralException e) {
			KandyLog.logError("KandyCallEvent", "initFromJson:  " + e.getLocalizedMessage(), e);
		}

        try {
            this.via = jsonObject.getString("via");
        } catch (JSONException e) {
            KandyLog.logWarn("KandyCallEvent", "initFromJson:  " + e.getLocalizedMessage());
        }

		try {
			// uri is reused here; a failure leaves destination at its earlier value whether or not
			// the source parsed.
			uri = UserUri.normalizeUri(jsonObject.getString("destination"));
			destination = new UserUri(uri);
		} catch (JSONException e) {
			KandyLog.logWarn("KandyCallEvent", "initFromJson:  " + e.getLocalizedMessage());
		} catch (KandyGeneralException e) {
			KandyLog.logError("KandyCallEvent", "initFromJson:  " + e.getLocalizedMessage(), e);
		}

        try {
            this.callId = jsonObject.getString("call_id");
        } catch (JSONException e) {
			KandyLog.logWarn("KandyCallEvent", "initFromJson:  " + e.getLocalizedMessage());
        }
		try{
			// Read last, so this value holds unless a subclass sets session data after calling
			// this method.
			this.sessionData = jsonObject.getString("session_data");
			KandyLog.logDebug("KandyCallEvent", "initFromJson: Session data  "+sessionData);
		}
		catch (JSONException e) {
			KandyLog.logWarn("KandyCallEvent", "initFromJson:  " + e.getLocalizedMessage());
        }
    }

	public final void setPstn(final boolean isPSTN) {
        this.pstn = isPSTN;
    }

	public final void setVideo(final boolean isVideo) {
        this.video = isVideo;
    }

	public final boolean isPstn() {
        return pstn;
    }

	public final boolean isVideo() {
        return video;
    }

    public final UserUri getSource() {
        return source;
    }
	public final String getSessionData() {
		return sessionData;
	}

    public final String getCallId() {
        return callId;
    }

    /** The caller, as the call core names the source. */
    public final UserUri getFrom() {
        return source;
    }

    /** The call's session: its session data. */
    @Override
    public String getSessionId() {
        // Same value as getSessionData, so it is null when "session_data" was missing and no
        // subclass set it.
        return sessionData;
    }

    @Override
    public String toString() {
        return "KandyCallEvent{" +
               "mIsPSTN=" + pstn +
               ", mIsVideo=" + video +
               ", mSource=" + source +
               ", mDestination=" + destination +
               ", mVia='" + via + '\'' +
               ", mCallId='" + callId + '\'' +
				", mSessionData='"+ sessionData + '\'' +
                '}';
    }
}
