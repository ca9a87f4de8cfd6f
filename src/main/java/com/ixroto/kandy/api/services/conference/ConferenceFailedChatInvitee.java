package com.ixroto.kandy.api.services.conference;

import com.ixroto.kandy.api.error.KandyError;
import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The KandyMultiPartyConferenceFailedChatInvitee class represents failed chat 
 * invitees during creation (or modification) of KandyMultiPartyConferenceRoom. 
 * 
 */
public final class ConferenceFailedChatInvitee extends KandyError
{
  /** contains the invitee that didn't receive a chat invite */
  private UserUri invitee;

  /**
   * @see KandyError#fromJson(JSONObject)
   */
  @Override
  public final void fromJson(JSONObject json)
  {
    // KandyError parses the error fields first. The invitee is read separately, so a missing or
    // bad invitee still keeps the error data.
    super.fromJson(json);
    try
    {
      String destination = json.getString("invitee");
      // If the key is missing or UserUri throws KandyGeneralException, invitee stays null and only
      // a warning is logged.
      this.invitee = new UserUri(destination);
    }
    catch (JSONException e)
    {
      KandyLog.logWarn("KandyMultiPartyConferenceFailedChatInvitee", "initFromJson:  " + e.getLocalizedMessage());
    }
    catch (KandyGeneralException e)
    {
      KandyLog.logWarn("KandyMultiPartyConferenceFailedChatInvitee", "initFromJson:  " + e.getLocalizedMessage());
    }

  }

  /**
   * Returns the string representation of this FailedChatInvitee
   * 
   * @return a string representation of this FailedChatInvitee
   */
  @Override
  public final String toString()
  {
    return "KandyMultiPartyConferenceFailedChatInvitee [mDesination=" + invitee + "]";
  }
}
