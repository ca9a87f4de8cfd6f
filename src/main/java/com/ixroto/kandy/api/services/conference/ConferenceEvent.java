package com.ixroto.kandy.api.services.conference;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.AddressType;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.events.model.KandyEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ConferenceEvent represents the state of a conference on call
 * 
 */
public abstract class ConferenceEvent extends KandyEvent implements ConferenceEventInfo
{
  private String conferenceId;

  private String participantId;

  private UserUri sender;

  private UserUri destination;
  
  /**
   * Creates a KandyMultiPartyConferenceEvent object from a given JSONObject
   * 
   * @param json The JSONObject representing the state of the KandyMultiPartyConferenceEvent object
   */
  @Override
  public void fromJson(JSONObject json)
  {
    // The base fields are parsed first. Each field below is then read in its own try, so a missing
    // key leaves only that field null.
    super.fromJson(json);

    KandyLog.logDebug("KandyMultiPartyConferenceEvent", "initFromJson: " + json);

    // Get the sender
    try
    {
      JSONObject jsonSender = json.getJSONObject("sender");
      String fullId = jsonSender.getString("full_user_id");
      // The sender is always typed CONTACT. The destination uses the single-argument UserUri
      // constructor.
      this.sender = new UserUri(fullId, AddressType.CONTACT);
    }
    catch (JSONException e)
    {
      KandyLog.logWarn("KandyMultiPartyConferenceEvent", "initFromJson:  " + e.getLocalizedMessage(), e);
    }
    catch (KandyGeneralException e)
    {
      KandyLog.logWarn("KandyMultiPartyConferenceEvent", "initFromJson:  " + e.getLocalizedMessage(), e);
    }

    try
    {
      String fullId = json.getString("destination");
      KandyLog.logDebug("KandyMultiPartyConferenceEvent", "initFromJson:  fullId = " + fullId);
      // The destination is kept only for toString; no getter returns it.
      this.destination = new UserUri(fullId);
    }
    catch (JSONException e)
    {
      KandyLog.logWarn("KandyMultiPartyConferenceEvent", "initFromJson:  " + e.getLocalizedMessage(), e);
    }
    catch (KandyGeneralException e)
    {
      KandyLog.logWarn("KandyMultiPartyConferenceEvent", "initFromJson:  " + e.getLocalizedMessage(), e);
    }
    
    // Get the conferenceId
    try
    {
      // conferenceId comes from the nested conference_details object, but participant_id below is
      // read from the top level.
      JSONObject jsonDetails = json.getJSONObject("conference_details");
      this.conferenceId = jsonDetails.getString("conference_id");
    }
    catch (JSONException e)
    {
      KandyLog.logWarn("KandyMultiPartyConferenceEvent", "initFromJson:  " + e.getLocalizedMessage(), e);
    }

    // Get the participantId
    try
    {
      this.participantId = json.getString("participant_id");
    }
    catch (JSONException e)
    {
      KandyLog.logWarn("KandyMultiPartyConferenceEvent", "initFromJson:  " + e.getLocalizedMessage(), e);
    }
  }
  
  /**
   * Get the sender of this KandyMultiPartyConferenceEvent
   * 
   * @return The sender of this event
   */
  public final UserUri getSender()
  {
    return this.sender;
  }

  /**
   * Get the conferenceId of this KandyMultiPartyConferenceEvent
   * 
   * @return The conferenceId of this KandyMultiPartyConferenceEvent
   */
  public final String getConferenceId()
  {
    return conferenceId;
  }


  /**
   * Get the participantId of this KandyMultiPartyConferenceEvent
   * 
   * @return The participantId of this KandyMultiPartyConferenceEvent
   */
  public final String getParticipantId()
  {
    return participantId;
  }
  
  @Override
  public String toString()
  {
    // getEventType resolves to the subclass, so the text names the concrete event type.
    return "KandyMultiPartyConferenceEvent [ Eventtype= " + this.getEventType() + ", mSender=" + this.sender + ", mDestination="
        + this.destination + ", mConferenceId=" + this.conferenceId + ", mParticipantId=" + this.participantId + "]";
  }
}
