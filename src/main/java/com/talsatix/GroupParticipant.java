/*
 * Represents one group member as a database record. It pairs the group id with the SDK participant
 * status, which carries the admin and muted flags. An EventIdentity holds the member's display
 * label and formatted number. Both constructors run initialize, which resolves a name and marks
 * the record New. refreshName can later replace the label from contacts. toContentValues flattens
 * the id, label, group and flags into columns of "Event_Contacts_Table".
 */
package com.talsatix;

import android.content.ContentValues;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixroto.kandy.api.ApiAdapters;
import com.ixroto.kandy.api.services.chats.KandyMessageType;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.talsatix.chat2.ChatMessageType;
import com.talsatix.db.BaseRecord;
import com.talsatix.db.DbTable;
import com.talsatix.db.RecordState;
import com.talsatix.helpers.CallHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.eventlog.EventIdentity;

public final class GroupParticipant
  extends BaseRecord
{
  private UserId _groupId;
  private com.ixroto.kandy.api.services.group.GroupParticipantInfo _status;
  @Nullable
  private EventIdentity participantInfo;
  
  public GroupParticipant(UserId groupId, @NonNull UserId userId)
  {
    // This constructor has no SDK participant yet, so it builds a fresh one from the user's URI.
    initialize(groupId, userId);
    UserUri userUri = ApiAdapters.uri(UserIdConverter.toKandyRecord(userId));
    this._status = new com.ixroto.kandy.api.services.group.GroupParticipant(userUri);
  }
  
  public GroupParticipant(UserId groupId, @NonNull com.ixroto.kandy.api.services.group.GroupParticipantInfo participant)
  {
    // The user id is rebuilt from the participant's record using the CHAT message type.
    initialize(groupId, UserIdConverter.fromKandyRecord(participant.getRecord(), KandyMessageType.CHAT));
    this._status = participant;
  }
  
  private void initialize(UserId groupId, @NonNull UserId userId)
  {
    this._groupId = groupId;
    // The label is resolved in this order: contact name, then the URI user name, then the label
    // EventIdentity created by itself, then the formatted number.
    String name = GroupManager.getInstance().getContactName(userId);
    if (name == null)
    {
      UserUri userUri = ApiAdapters.uri(UserIdConverter.toKandyRecord(userId));
      if (userUri != null) {
        name = userUri.getUserName();
      }
    }

    this.participantInfo = new EventIdentity(userId, name);
    // The subtitle is the user's name normalized as a number, with a leading plus added.
    String number = CallHelper.addLeadingPlus(GsmContact.normalizeNumber(userId.getName()));
    this.participantInfo.setSubtitle(number);
    if (name == null)
    {
      // Reads whatever label EventIdentity produced when it was given a null name.
      name = this.participantInfo.getLabel();
      LogManager.logger.debug("FringGroupParticipant::init  didn't get name for " + userId + " try to use name from profile - name : " + name);
    }

    // Without any name, the formatted number is shown instead.
    if (name == null){
    	name = number;
    }

    this.participantInfo.setLabel(name);
    // Every newly built participant starts in the New state, whichever constructor ran.
    setState(RecordState.New);
  }
  
  @Override
  @NonNull
  public String toString()
  {
    // The user name shown here comes from the SDK status, not from participantInfo.
    return "[userId: " + this._status.getParticipant().getUserName() + "\n" + "in gorup: " + this._groupId.getName() + "\n" + " is admin: " + this._status.isAdmin() + " is muted: " + this._status.isMuted() + "]";
  }
  
  public final void refreshName()
  {
    // Unlike initialize, there is no fallback here, so a missing contact name keeps the current
    // label.
    String name = GroupManager.getInstance().getContactName(this.participantInfo.getUserId());
    if (name != null) {
      this.participantInfo.setLabel(name);
    }
  }
  
  public final void setAdmin(boolean admin)
  {
    this._status.setAdmin(admin);
  }
  
  public final void setMuted(boolean muted)
  {
    this._status.setMuted(muted);
  }
  
  public final UserId getUserId()
  {
    return this.participantInfo.getUserId();
  }
  
  @Nullable
  public final String getDisplayName()
  {
    return this.participantInfo.getLabel();
  }
  
  @Nullable
  public final String getProfileName()
  {
    // Returns the subtitle, which initialize sets to the formatted number.
    return this.participantInfo.getSubtitle();
  }
  
  public final UserId getGroupId()
  {
    return this._groupId;
  }
  
  @Override
  @Nullable
  public final DbTable getTable()
  {
    return KandyApplication.getInstance().getDataBase().getTable("Event_Contacts_Table");
  }
  
  @Override
  @NonNull
  public final ContentValues toContentValues()
  {
    ContentValues contentValues = new ContentValues();
    contentValues.put("user_Id", this.participantInfo.getUserId().getName());
    contentValues.put("cached_display_name", this.participantInfo.getLabel());
    contentValues.put("data_1", this._groupId.getName());
    // The admin and muted booleans are stored as 1 or 0.
    contentValues.put("data_2", Integer.valueOf(this._status.isAdmin() ? 1 : 0));
    contentValues.put("data_3", Integer.valueOf(this._status.isMuted() ? 1 : 0));
    // data_4 tags each row with the GROUP_CHAT message type value.
    contentValues.put("data_4", Integer.valueOf(ChatMessageType.GROUP_CHAT.getValue()));
    return contentValues;
  }
  
  @Nullable
  public final com.ixroto.kandy.api.services.group.GroupParticipantInfo getStatus()
  {
    return this._status;
  }
}
