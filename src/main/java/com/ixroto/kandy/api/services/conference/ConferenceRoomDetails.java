package com.ixroto.kandy.api.services.conference;

import android.text.TextUtils;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.events.model.JsonSerializable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The KandyMultiPartyConferenceRoomDetails class represents a Multi-Party conference room details
 * 
 */
public final class ConferenceRoomDetails implements ConferenceRoomDetailsInfo, JsonSerializable
{
  /**
   * The KandyMultiPartyConferenceRoom object representing the configuration of the conference
   */
  ConferenceRoom conferenceRoom = new ConferenceRoom();
  
  /**
   * The list of KandyMultiPartyConferenceParticipant 
   */
  List<ConferenceParticipant> participants = new ArrayList<ConferenceParticipant>();
  
  /**
   * The invitees that are part of the current invite process of this conference room details
   */
  private ConferenceInvitees invitees = null;
  
  /**
   * Participant ids of the room administrators, filled from the administrators array. fromJson
   * stores only non-empty ids.
   */
  List<String> administrators = new ArrayList<String>();
  
  /**
   *  The call duration in seconds
   */
  int callDuration;
  
  /**
   * Set the KandyMultiPartyConferenceRoom that this KandyMultiPartyConferenceRoomDetails is bound to
   * 
   * @param conferenceRoom The KandyMultiPartyConferenceRoom object
   */
  public final void setConferenceRoom(ConferenceRoom conferenceRoom)
  {
    this.conferenceRoom = conferenceRoom;
  }
  
  /**
   * Set the KandyMultiPartyConferenceRoom invitees that are associated with this configuration 
   * 
   * @param invitees The invitees object
   */
  public final void setInvitees(ConferenceInvitees invitees)
  {
    this.invitees = invitees;
  }
  
  /**
   * Set the current participants to the {@link ConferenceRoom}
   * 
   * @param participants The list of participants
   */
  public final void setParticipants(List<ConferenceParticipant> participants)
  {
    this.participants = participants;
  }
  
  /** Adds the invitees: taken as they are when there are none yet, else merged channel by channel. */
  public final void addUsers(ConferenceInvitees invitees)
  {
    if (this.invitees == null) {
      this.invitees = invitees;
    } else if (invitees != null) {
      this.invitees.add(invitees);
    }
  }

  /** Adds the participants whose id is not in the list yet. */
  public final void addUsers(List<ConferenceParticipant> participants)
  {
    for (ConferenceParticipant participant : participants) {
      boolean known = false;
      for (ConferenceParticipant present : this.participants) {
        known |= present.getParticipantId().equals(participant.getParticipantId());
      }
      if (!known) {
        this.participants.add(participant);
      }
    }
  }

  /**
   * Creates a KandyMultiPartyConferenceRoomDetails object from a given JSONObject
   * 
   * @param json The JSONObject representing the state of the KandyMultiPartyConferenceRoomDetails object
   */
  @Override
  public final void fromJson(JSONObject json)
  {
    // First set the conference room details
    this.conferenceRoom = new ConferenceRoom();
    // A new ConferenceRoom replaces the old one instead of updating it. A room returned earlier by
    // getConferenceRoom keeps its old values. The room reads conference_details from this same
    // top-level object.
    this.conferenceRoom.fromJson(json);
    
    try
    {
      // If the key is missing, the previous duration is kept. A new instance stays at 0.
      this.callDuration = json.getInt("call_duration_in_seconds");
    }
    catch (Exception e)
    {
      KandyLog.logWarn("KandyMultiPartyConferenceRoomDetails", "initFromJson:  " + e.getLocalizedMessage());
    }
    
    // Participants
    participants.clear();
    // The list was cleared in place, so it is the same list passed to setParticipants, if one was
    // set. If parsing fails midway, entries read before the failure stay and the rest are dropped.
    try
    {
      JSONArray jsonParticipants = json.getJSONArray("participants");
      for (int i = 0; i < jsonParticipants.length(); i++)
      {
        JSONObject jsonParticipant = jsonParticipants.getJSONObject(i);

        ConferenceParticipantImpl participant = new ConferenceParticipantImpl();
        participant.fromJson(jsonParticipant);
        participants.add(participant);
      }
    }
    catch (Exception e)
    {
      KandyLog.logWarn("KandyMultiPartyConferenceRoomDetails", "initFromJson:  " + e.getLocalizedMessage());
    }
    
    //Administrators
    administrators.clear();
    try 
    {
      JSONArray jsonAdmins = json.getJSONArray("administrators");
      for (int i = 0; i < jsonAdmins.length(); i++)
      {
        JSONObject jsonAdmin = jsonAdmins.getJSONObject(i);
        String adminId = jsonAdmin.getString("participant_id");
        // TextUtils.isEmpty skips empty ids, so administrators never holds an empty string.
        if (!TextUtils.isEmpty(adminId)) {
          administrators.add(adminId);
        }
      }
    } 
    catch (Exception e) 
    {
      KandyLog.logWarn("KandyMultiPartyConferenceRoomDetails", "initFromJson:  " + e.getLocalizedMessage());
    }
    
    // Invitees
    try
    {
      JSONObject jsonConfData = json.getJSONObject("invitees");

      // An existing invitees object is reused, so fromJson updates the same instance that was
      // given to setInvitees.
      if (this.invitees == null)
      {
        this.invitees = new ConferenceInvitees();
      }

      this.invitees.fromJson(jsonConfData);
    }
    catch (Exception e)
    {
      KandyLog.logWarn("KandyMultiPartyConferenceRoomDetails", "initFromJson:  " + e.getLocalizedMessage());
    }
  }
  
  /**
   * Get the participants list of this KandyMultiPartyConferenceRoomDetails
   * 
   * @return This participants list of this KandyMultiPartyConferenceRoomDetails
   */
  @Override
  public final List<ConferenceParticipant> getParticipants()
  {
    // Returns the internal list, not a copy. Changes made by the caller affect this object and its
    // toJson output.
    return participants;
  }
  
  /**
   * Get the administrators list of this KandyMultiPartyConfereceRoomDetails
   *
   * @return This administrator list for this KandyMultiPartyConferenceRoomDetails
   */
  @Override
  public final List<String> getAdministrators() 
  {
    return administrators;
  }
  /**
   * Creates a JSONObject that represents this KandyMultiPartyConferenceRoomDetails object
   * 
   * @return the JSONObject representation of the KandyMultiPartyConferenceRoomDetails object
   */
  @Override
  public final JSONObject toJson()
  {
    // Starts from the room's own JSON, so conference_details and the keys below share one
    // top-level object. This matches the shape that fromJson reads.
    JSONObject jsonConferenceRoomData = this.conferenceRoom.toJson();
    
    // Call duration
    try
    {
      jsonConferenceRoomData.put("call_duration_in_seconds", this.callDuration);
    }
    catch (JSONException e)
    {
      KandyLog.logWarn("KandyMultiPartyConferenceRoomDetails", "toJson:  " + e.getLocalizedMessage());
    }
    
    // Participants data
    try
    {
      JSONArray jsonParticipants = new JSONArray();
      for(int i = 0; i < this.participants.size(); i++)
      {
        // Every entry must be a ConferenceParticipantImpl. Any other ConferenceParticipant throws
        // ClassCastException, which escapes this JSONException catch.
        ConferenceParticipantImpl participant = (ConferenceParticipantImpl)this.participants.get(i);
        JSONObject jsonParticipant = participant.toJson();
        jsonParticipants.put(jsonParticipant);
      }
      jsonConferenceRoomData.put("participants", jsonParticipants);
    }
    catch (JSONException e)
    {
      KandyLog.logWarn("KandyMultiPartyConferenceRoomDetails", "toJson:  " + e.getLocalizedMessage());
    }
    
    // Invitees data
    try
    {
      // When invitees is null, the invitees key is left out of the output.
      if(this.invitees != null)
      {
        JSONObject jsonInvitees = this.invitees.toJson();
        // invitees.toJson wraps its data under an invitees key. Only the inner object is copied,
        // so the output has one invitees level, which is the object fromJson passes to
        // invitees.fromJson.
        jsonConferenceRoomData.put("invitees", jsonInvitees.getJSONObject("invitees"));
      }
    }
    catch (JSONException e)
    {
      KandyLog.logWarn("KandyMultiPartyConferenceRoomDetails", "toJson:  " + e.getLocalizedMessage());
    }
    
    //administrators
    try 
    {
      JSONArray jsonAdmins = new JSONArray();
      for (int i = 0; i < this.administrators.size(); i++) {
        String adminId = administrators.get(i);
        JSONObject jsonAdmin = new JSONObject();
        jsonAdmin.put("participant_id", adminId);
        jsonAdmins.put(jsonAdmin);
        
      }
      jsonConferenceRoomData.put("administrators", jsonAdmins);
    } 
    catch (JSONException e)
    {
      KandyLog.logWarn("KandyMultiPartyConferenceRoomDetails", "toJson:  " + e.getLocalizedMessage());
    }
    return jsonConferenceRoomData;
  }
  
  /**
   * Get the conference room of this KandyMultiPartyConferenceRoomDetails
   * 
   * @return This conference room of this KandyMultiPartyConferenceRoomDetails
   */
  public final ConferenceRoom getConferenceRoom()
  {
    return conferenceRoom;
  }
  
  /**
   * Get the invitees that are part of this KandyMultiPartyConferenceRoomDetails invitation process
   * 
   * @return The KandyMultiPartyConferenceInvitees object
   */
  public final ConferenceInvitees getInvitees()
  {
    return invitees;
  }
  
  /**
   * Creates a string representation of the KandyMultiPartyConferenceRoomDetails
   * 
   * @return a string representation of the KandyMultiPartyConferenceRoomDetails
   */
  @Override
  public final String toString()
  {
    return "KandyMultiPartyConferenceRoomDetails [mConferenceRoom= " + conferenceRoom + 
        ", mCallDuration= " + callDuration +
        ", mParticipants= " + participants + 
        ", mAdministrators= " + administrators + " ]";
  }
}
