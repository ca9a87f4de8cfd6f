/*
 * Adds the SDP of an incoming call to the CallEvent fields and orders calls by adjusted timestamp.
 * After the base parse, "sdp" is stored as a string and, separately, session data is looked up at
 * sdp.notificationMessage.sessionParams.sessionData; when found it replaces the value CallEvent
 * took from "session_data".
 */
package com.ixroto.kandy.api.services.events;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.events.model.EventType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event object notifying the client about incoming call. Extends {@link CallEvent}
 */
public final class IncomingCallMessage extends CallEvent implements Comparable<IncomingCallMessage> {
    private String sdp;

    @Override
	public int compareTo(final IncomingCallMessage incomingCallEvent) {
        // Long.compare puts earlier adjusted timestamps first without the overflow that
        // subtracting two longs could cause.
        return Long.compare(this.getAdjustedTimestamp(), incomingCallEvent.getAdjustedTimestamp());
    }

    @Override
    public void fromJson(final JSONObject jsonObject) {
        super.fromJson(jsonObject);
        String sessionData = null;
        try {
            this.sdp = jsonObject.getString("sdp");
        } catch (JSONException e) {
            KandyLog.logWarn("KandyIncomingCallMessage", "initFromJson:  " + e.getLocalizedMessage());
        }

        try {

            // Any missing level on this path throws, is logged, and leaves the session data from
            // the base parse in place.
            sessionData = jsonObject.getJSONObject("sdp").getJSONObject("notificationMessage").getJSONObject("sessionParams").getString("sessionData");
            KandyLog.logDebug("KandyIncomingCallMessage", "initFromJson: session data  " + sessionData);
            setSessionData(sessionData);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyIncomingCallMessage", "initFromJson:  " + e.getLocalizedMessage());
        }
    }
    /**
     * Sets the Session Description Protocol.
     *
     * @param sdp Session Description Protocol.
     */
	public final void setSdp(final String sdp) {
		this.sdp = sdp;
	}

	@Override
	public final EventType getEventType() {
		return EventType.INCOMING_CALL;
	}

	@Override
	public final int hashCode() {				
		// Hashes the raw timestamp plus the session service's current time offset, so the hash
		// depends on that offset at the moment of the call.
		return (Long.valueOf(this.timestamp + Kandy.getSessionService().getTimeOffset()).hashCode());
	}

	/**
     * Returns the Session Description Protocol.
     * 
     * @return String containing the Session Description Protocol.
     */
	public final String getSdp() {
		return sdp;
	}

	@Override
	public final String toString() {
		// Prints the full SDP when one is set, otherwise only the call id with a marker.
		if (null != this.sdp) {
			return "KandyIncomingCallMessage [mCallId=" + this.getCallId() + " SDP :" + this.sdp + "]";
		} else {
			return "KandyIncomingCallMessage [mCallId=" + this.getCallId() + " no SDP" + "]";
		}

	}
}
