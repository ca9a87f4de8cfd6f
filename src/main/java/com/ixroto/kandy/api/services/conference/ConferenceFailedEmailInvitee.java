package com.ixroto.kandy.api.services.conference;

import com.ixroto.kandy.api.error.KandyError;
import com.ixroto.kandy.api.error.KandyLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The KandyMultiPartyConferenceFailedEMailInvitee class represents failed email 
 * invitees during creation (or modification) of KandyMultiPartyConferenceRoom. 
 * 
 */
public final class ConferenceFailedEmailInvitee extends KandyError
{
  /** contains the invitee that didn't receive a email invite */
  private String invitee;

  /**
   * @see KandyError#fromJson(JSONObject)
   */
  @Override
  public final void fromJson(JSONObject json)
  {
    // Unlike the chat variant, the invitee is kept as the raw string, not as a UserUri.
    super.fromJson(json);
    try
    {
      // A missing key leaves invitee null. The KandyError data parsed above is still kept.
      this.invitee = json.getString("invitee");
    }
    catch (JSONException e)
    {
      KandyLog.logWarn("KandyMultiPartyConferenceFailedEMailInvitee", "initFromJson:  " + e.getLocalizedMessage());
    }
  }

  /**
   * Returns the string representation of this FailedEMailInvitee
   * 
   * @return a string representation of this FailedEMailInvitee
   */
  @Override
  public final String toString()
  {
    return "KandyMultiPartyConferenceFailedEMailInvitee [mDesination=" + invitee + "]";
  }
}
