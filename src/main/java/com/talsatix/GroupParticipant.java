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
  
  public GroupParticipant(UserId paramGroupId, @NonNull UserId paramUserId)
  {
    initialize(paramGroupId, paramUserId);
    UserUri localUserUri = ApiAdapters.uri(UserIdConverter.toKandyRecord(paramUserId));
    this._status = new com.ixroto.kandy.api.services.group.GroupParticipant(localUserUri);
  }
  
  public GroupParticipant(UserId paramGroupId, @NonNull com.ixroto.kandy.api.services.group.GroupParticipantInfo paramGroupParticipant)
  {
    initialize(paramGroupId, UserIdConverter.fromKandyRecord(paramGroupParticipant.getRecord(), KandyMessageType.CHAT));
    this._status = paramGroupParticipant;
  }
  
  private void initialize(UserId paramGroupId, @NonNull UserId paramUserId)
  {
    this._groupId = paramGroupId;
    // Name lookup falls back in order: contact name, Kandy user name, existing profile label, then
    // the formatted number.
    String str = GroupManager.getInstance().getContactName(paramUserId);
    if (str == null)
    {
      UserUri localUserUri = ApiAdapters.uri(UserIdConverter.toKandyRecord(paramUserId));
      if (localUserUri != null) {
        str = localUserUri.getUserName();
      }
    }

    this.participantInfo = new EventIdentity(paramUserId, str);
    // The number is normalized and given a leading "+", and kept as the subtitle.
    String strNumber = CallHelper.addLeadingPlus(GsmContact.normalizeNumber(paramUserId.getName()));
    this.participantInfo.setSubtitle(strNumber);
    if (str == null)
    {
      str = this.participantInfo.getLabel();
      LogManager.logger.debug("FringGroupParticipant::init  didn't get name for " + paramUserId + " try to use name from profile - name : " + str);
    }

    // Without any name, the formatted number is shown instead.
    if (str == null){
    	str = strNumber;
    }

    this.participantInfo.setLabel(str);
    // Each new participant starts as a New record until it is stored.
    setState(RecordState.New);
  }
  
  @Override
  @NonNull
  public String toString()
  {
    String str = "[userId: " + this._status.getParticipant().getUserName() + "\n" + "in gorup: " + this._groupId.getName() + "\n" + " is admin: " + this._status.isAdmin() + " is muted: " + this._status.isMuted() + "]";
    return str;
  }
  
  public final void refreshName()
  {
    // Unlike initialize, there is no fallback here, so a missing contact name keeps the current
    // label.
    String str = GroupManager.getInstance().getContactName(this.participantInfo.getUserId());
    if (str != null) {
      this.participantInfo.setLabel(str);
    }
  }
  
  public final void setAdmin(boolean paramBoolean)
  {
    this._status.setAdmin(paramBoolean);
  }
  
  public final void setMuted(boolean paramBoolean)
  {
    this._status.setMuted(paramBoolean);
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
    // Returns the subtitle, which initialize fills with the formatted number.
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
    // Flags are stored as 1 or 0, and the row is always tagged as group chat.
    contentValues.put("data_2", Integer.valueOf(this._status.isAdmin() ? 1 : 0));
    contentValues.put("data_3", Integer.valueOf(this._status.isMuted() ? 1 : 0));
    contentValues.put("data_4", Integer.valueOf(ChatMessageType.GROUP_CHAT.getValue()));
    return contentValues;
  }
  
  @Nullable
  public final com.ixroto.kandy.api.services.group.GroupParticipantInfo getStatus()
  {
    return this._status;
  }
}
