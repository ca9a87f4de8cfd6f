package com.ixroto.kandy.api.services.conference;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.events.model.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The KandyMultiPartyConferenceRoom class represents a Multi-Party conference room configuration
 * object. Applications can use this class to query meta data related to the current MultiParty
 * Conference setup
 * 
 * The KandyMultiPartyConferenceRoom is passed to
 * {@link ConferenceRoomCallback#onRoomReceived(ConferenceRoom, ConferenceSuccessfulInvitees, ConferenceFailedInvitees)}
 * as a result of
 * {@link ConferenceRoomService#createConference(Boolean, NameDisplayMode, ConferenceInvitees, ConferenceOrientation, ConferenceRoomCallback)}.
 * 
 * @see ConferenceRoomService
 * 
 */
public final class ConferenceRoom implements JsonSerializable, ConferenceRoomInfo
{
  /**
   * The RoomNumber (IP_Access) to connect to the conference
   */
  private String ipAccess;
  
  /**
   * The room pinCode that is needed for users to connect to the conference
   */
  private String pinCode;
  
  /**
   * The PSTNNumber that can be used in order for users to gain access to the conference
   */
  private String pstnAccess;
  
  /**
   * The conferenceId of the KandyMultiPartyConferenceRoom
   */
  private String conferenceId;
  
  /**
   * The invitation type method. Defaults to {@link ConferenceInviteType#CHAT} and is only
   * changed when the JSON carries {@link ConferenceInviteType#CALL}.
   */
  private ConferenceInviteType inviteMethod = ConferenceInviteType.CHAT;
  
  /**
   * Set the conference room configuration for this KandyMultiPartyConferenceRoom
   * 
   * @param conferenceId The ConferenceId of the KandyMultiPartyConferenceRoom
   */
  public final void setConferenceId(String conferenceId)
  {
    this.conferenceId = conferenceId;
  }

  /**
   * Creates a KandyMultiPartyConferenceRoom object from a given JSONObject
   * 
   * @param json The JSONObject representing the state of the KandyMultiPartyConferenceRoom object
   */
  @Override
  public final void fromJson(JSONObject json)
  {
    // Every field is read from the nested conference_details object. getJSONObject throws when
    // that key is missing or is not an object. The outer catch then logs it and leaves all fields
    // at their previous values.
    try
    {
      JSONObject jsonConfDetails = json.getJSONObject("conference_details");

      if (jsonConfDetails != null)
      {
        // Each key is read in its own try. A missing key therefore keeps only that field at its
        // previous value, and the other keys are still parsed.
        try
        {
          this.conferenceId = jsonConfDetails.getString("conference_id");
        }
        catch (Exception e)
        {
          KandyLog.logWarn("KandyMultiPartyConferenceRoom", "initFromJson:  " + e.getLocalizedMessage());
        }

        try
        {
          this.ipAccess = jsonConfDetails.getString("ip_access");

        }
        catch (Exception e)
        {
          KandyLog.logWarn("KandyMultiPartyConferenceRoom", "initFromJson:  " + e.getLocalizedMessage());
        }

        try
        {
          this.pstnAccess = jsonConfDetails.getString("pstn_access");

        }
        catch (Exception e)
        {
          KandyLog.logWarn("KandyMultiPartyConferenceRoom", "initFromJson:  " + e.getLocalizedMessage());
        }

        try
        {
          this.pinCode = jsonConfDetails.getString("pin_code");

        }
        catch (Exception e)
        {
          KandyLog.logWarn("KandyMultiPartyConferenceRoom", "initFromJson:  " + e.getLocalizedMessage());
        }
        try
        {
          // Only CALL changes the field. Any other result of fromString keeps the current value,
          // which starts as CHAT. If fromString returns null, the switch throws
          // NullPointerException, which the catch below logs.
          if (jsonConfDetails.has("invite_method"))
          {
            ConferenceInviteType tempInviteMethod = ConferenceInviteType.fromString(jsonConfDetails.getString("invite_method"));
            switch(tempInviteMethod) {
            case CALL:
              inviteMethod = ConferenceInviteType.CALL;
              break;
            default:
              break;

            }
            KandyLog.logError("KandyMultiPartyConferenceRoom", "initFromJson: inviteMethod: " + tempInviteMethod + " use default for invite method");

          }
          else
          {
            KandyLog.logDebug("KandyMultiPartyConferenceRoom", "initFromJson missing invite_method");
          }
        }
        catch (Exception e)
        {
          KandyLog.logWarn("KandyMultiPartyConferenceRoom", "initFromJson:  " + e.getLocalizedMessage());
        }
      }
    }catch (Exception e)
    {
      KandyLog.logWarn("KandyMultiPartyConferenceRoom", "initFromJson:  " + e.getLocalizedMessage());
    }
  }
  /**
   * Get the conference room conferenceId of this KandyMultiPartyConferenceRoom
   * 
   * @return This KandyMultiPartyConferenceRoom conferenceId
   */
  public final String getConferenceId()
  {
    return conferenceId;
  }
  

  /**
   * Get the IP_Access to the conferenceRoom of this KandyMultiPartyConferenceRoom. 
   *
   * @return This KandyMultiPartyConferenceRoom IP_Access
   */
  public final String getIpAccess()
  {
    return ipAccess;
  }
  
  /**
   * Creates a JSONObject that represents this KandyMultiPartyConferenceRoom object
   * 
   * @return the JSONObject representation of the KandyMultiPartyConferenceRoom object
   */
  @Override
  public final JSONObject toJson()
  {
    // Mirrors the shape that fromJson reads, with every key nested under conference_details, so
    // the output can be parsed back. Null fields are left out because put with null removes the
    // key.
    JSONObject jsonConferenceRoom = new JSONObject();
    JSONObject jsonConferenceDetail = new JSONObject();

    try
    {
      jsonConferenceDetail.put("conference_id", this.conferenceId);
    }
    catch (JSONException e)
    {
      KandyLog.logWarn("KandyMultiPartyConferenceRoom", "toJson:  " + e.getLocalizedMessage());
    }
    try
    {
      jsonConferenceDetail.put("ip_access", this.ipAccess);
    }
    catch (JSONException e)
    {
      KandyLog.logWarn("KandyMultiPartyConferenceRoom", "toJson:  " + e.getLocalizedMessage());
    }

    try
    {
      jsonConferenceDetail.put("pstn_access", this.pstnAccess);
    }
    catch (JSONException e)
    {
      KandyLog.logWarn("KandyMultiPartyConferenceRoom", "toJson:  " + e.getLocalizedMessage());
    }
    try
    {
      jsonConferenceDetail.put("pin_code",this.pinCode);
    }
    catch (JSONException e)
    {
      KandyLog.logWarn("KandyMultiPartyConferenceRoom", "toJson:  " + e.getLocalizedMessage());
    }
    try
    {
      // inviteMethod is only ever CHAT or CALL, so getName is never called on null here.
      jsonConferenceDetail.put("invite_method",this.inviteMethod.getName());
    }
    catch (JSONException e)
    {
      KandyLog.logWarn("KandyMultiPartyConferenceRoom", "toJson:  " + e.getLocalizedMessage());
    }
    
    try
    {
      jsonConferenceRoom.put("conference_details", jsonConferenceDetail);
    }
    catch (JSONException e)
    {
      KandyLog.logWarn("KandyMultiPartyConferenceRoom", "toJson:  " + e.getLocalizedMessage());
    }
    return jsonConferenceRoom;
  }

  /**
   * Get the pin code for this KandyMultiPartyConferenceRoom. 
   * @return This KandyMultiPartyConferenceRoom pinCode
   */
  public final String getPinCode()
  {
    return pinCode;
  }

  /**
   * Get the PSTNNumber for this KandyMultiPartyConferenceRoom. 
   * @return The PSTN Number to be used for accessing this conference
   */
  public final String getPstnAccess()
  {
    return pstnAccess;
  }
  
  /**
   * Get the invite method for this KandyMultiPartyConferenceRoom. 
   * @return This KandyMultiPartyConferenceRoom invite method
   */
  public final ConferenceInviteType getInviteMethod() {
    return inviteMethod;
  }

  /**
   * Creates a string representation of the
   * KandyMultiPartyConferenceRoom
   * 
   * @return a string representation of the KandyMultiPartyConferenceRoom
   */
  @Override
  public final String toString()
  {
    // The labels use old member names, not JSON keys: mRoomNumber is ipAccess and mRoomPSTNNumber
    // is pstnAccess.
    return "KandyMultiPartyConferenceRoom [mRoomNumber=" + ipAccess + ", mRoomPinCode=" + pinCode + ", mRoomPSTNNumber=" + pstnAccess + ", mConferenceId="
        + conferenceId + ", mInviteMethod=" + inviteMethod.getName() + "]";
  }

}
