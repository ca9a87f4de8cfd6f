/*
 * An event carrying voicemail counts parsed from JSON. fromJson runs the superclass parsing, then
 * reads four counts, each under its own try. getEventType reports WAITING_VOICE_MAIL. Only the
 * unread and total counts are returned, both through named getters and through h and i.
 */
package com.ixroto.kandy.api.services.events;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.events.model.EventType;
import com.ixroto.kandy.events.model.KandyEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voicemail status
 */
public final class VoiceMailStatus extends KandyEvent implements com.ixroto.kandy.api.services.d.VoiceMailStatusInfo
{
	private int unreadCount;
	private int totalCount;
	private int newCount;
	private int storedCount;

    /**
     * Constructor
     */
    public VoiceMailStatus()
    {
    }

    @Override
    public final void fromJson(JSONObject json)
    {
        // A null json returns before the superclass parses anything, leaving every field as it
        // was.
        if (json == null)
        {
            KandyLog.logError("KandyWaitingVoiceMailMessage", "initFromJson:  json data = null ");
            return;
        }

        // The superclass fromJson runs first, on the same top-level object the counts are read
        // from.
        super.fromJson(json);

        try
        {
            // Each count is read independently. A missing or non-numeric key is logged as an error
            // and leaves that count at its earlier value, 0 on a new object.
            this.unreadCount = json.getInt("unread");
        }
        catch (JSONException e)
        {
            KandyLog.logError("KandyWaitingVoiceMailMessage", "initFromJson:  " + e.getLocalizedMessage(),e);
        }

        try
        {
            this.totalCount  = json.getInt("total");
        }
        catch (JSONException e)
        {
            KandyLog.logError("KandyWaitingVoiceMailMessage", "initFromJson:  " + e.getLocalizedMessage(),e);
        }

        try
        {
            this.newCount    = json.getInt("new");
        }
        catch (JSONException e)
        {
            KandyLog.logError("KandyWaitingVoiceMailMessage", "initFromJson:  " + e.getLocalizedMessage(),e);
        }

        try
        {
            this.storedCount = json.getInt("stored");
        }
        catch (JSONException e)
        {
            KandyLog.logError("KandyWaitingVoiceMailMessage", "initFromJson:  " + e.getLocalizedMessage(),e);
        }
    }
    
    @Override
    public final EventType getEventType()
    {
    	return EventType.WAITING_VOICE_MAIL;
    }

    /**
     * Gets count of unread voicemails
     * @return count of unread voicemails
     */
    public final int getUnreadCount()
    {
    	return this.unreadCount;
    }
    
    
    /**
     * Gets total number of voicemails 
     * @return total number of voicemails
     */
    public final int getTotalCount()
    {
    	return this.totalCount;
    }

    /**
     * h and i delegate to the unread and total getters, so both views always agree.
     */
    @Override
    public final int h() {
        return getUnreadCount();
    }

    @Override
    public final int i() {
        return getTotalCount();
    }
}
