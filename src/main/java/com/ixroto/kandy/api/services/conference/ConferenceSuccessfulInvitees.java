package com.ixroto.kandy.api.services.conference;

import com.ixroto.kandy.events.model.JsonSerializable;

import org.json.JSONObject;

/**
 * The KandyMultiPartyConferenceSuccessfullInvitees represents the successfullInvitees associated 
 * with a KandyMultiPartyConferenceRoom during creation of a conference.
 * 
 */
public final class ConferenceSuccessfulInvitees implements JsonSerializable, SuccessfulInvitees
{
  /**
   * @see ConferenceInvitees
   */
  private ConferenceInvitees invitees = new ConferenceInvitees();
  
  /**
   * Creates a KandyMultiPartyConferenceSuccessfullInvitees object from a given JSONObject
   * 
   * @param json The JSONObject representing the state of the KandyMultiPartyConferenceSuccessfullInvitees object
   */
  @Override
  public final void fromJson(JSONObject json)
  {
    // Parses straight into the wrapped ConferenceInvitees. The same instance is reused on every
    // call.
    this.invitees.fromJson(json);
  }

  /**
   * Creates a JSONObject that represents this KandyMultiPartyConferenceSuccessfullInvitees object
   * 
   * @return the JSONObject representation of the KandyMultiPartyConferenceSuccessfullInvitees object
   */
  @Override
  public final JSONObject toJson()
  {
    // Returns the invitees JSON unchanged, with no extra wrapper around it.
    return invitees.toJson();
  }
  /**
   * Creates a string representation of the KandyMultiPartyConferenceSuccessfullInvitees
   * 
   * @return a string representation of the KandyMultiPartyConferenceSuccessfullInvitees
   */
  @Override
  public final String toString()
  {
    return "KandyMultiPartyConferenceSuccessfullInvitees [invitees=" + invitees + "]";
  }
}
