/*
 * Stores chat groups in Groups_Table and their members in the event contacts table, where a member
 * row carries the group id in data_1, admin and muted flags in data_2 and data_3, and the
 * group-chat type in data_4. Loading reads group rows and, when asked, attaches members fetched in
 * one pass and grouped by group id. Inserts and updates run inside a database transaction that
 * covers a group row and its participant rows, and updates insert any participant row that is
 * missing. Static helpers reach both tables through the application's database and answer
 * group-service and membership questions.
 */
package com.talsatix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.GroupParticipant;
import com.talsatix.GroupRecord;
import com.talsatix.KandyApplication;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.chat2.ChatMessageType;
import com.talsatix.log.LogManager;
import com.talsatix.ui.SystemUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class GroupsTable
  extends BaseTable
{
  public GroupsTable(DatabaseHelper databaseHelper)
  {
    super(databaseHelper);
  }
  
  public static boolean isGroupService(TServiceId serviceId)
  {
    // The management id also counts as a group service, so both ids return true here.
    return TServiceId.EfringGroup.equals(serviceId) || TServiceId.EfringGroupManagment.equals(serviceId);
  }
  
  public static boolean isGroupManagementService(TServiceId serviceId)
  {
    return TServiceId.EfringGroupManagment.equals(serviceId);
  }
  
  @NonNull
  public static TServiceId getGroupServiceId()
  {
    return TServiceId.EfringGroup;
  }
  
  @NonNull
  public static TServiceId getGroupManagementServiceId()
  {
    return TServiceId.EfringGroupManagment;
  }
  
  /**
   * Builds a map from group id to its members by reading every group-chat row in one cursor pass,
   * and returns null only when no cursor is available. Member ids use EOFServiceId and group ids
   * use EfringGroup. Rows (g1,a), (g2,b), (g1,c) give g1→[a,c] and g2→[b], with each list in
   * cursor order: admins first, then by cached display name.
   */
  @Nullable
  public static HashMap<UserId, ArrayList<GroupParticipant>> getGroupChatParticipants()
  {
    Cursor cursor = getGroupChatCursor(null);
    if (cursor == null) {
      return null;
    }
    HashMap<UserId, ArrayList<GroupParticipant>> participantsByGroup = new HashMap<>();
    while (cursor.moveToNext())
    {
      cursor.getColumnIndex("cached_display_name");
      UserId memberId = new UserId(cursor.getString(cursor.getColumnIndex("user_Id")), TServiceId.EOFServiceId);
      
      // A flag counts as set only when the stored integer is exactly 1, and any other value reads
      // as false.
      boolean admin = cursor.getInt(cursor.getColumnIndex("data_2")) == 1;
      boolean muted = cursor.getInt(cursor.getColumnIndex("data_3")) == 1;
      
      UserId groupId = new UserId(cursor.getString(cursor.getColumnIndex("data_1")), TServiceId.EfringGroup);
      GroupParticipant participant = new GroupParticipant(groupId, memberId);
      participant.setAdmin(admin);
      participant.setMuted(muted);
      // A group's list is created on its first row and reused for later rows of the same group.
      ArrayList<GroupParticipant> participants = participantsByGroup.get(participant.getGroupId());
      if (participants == null)
      {
        participants = new ArrayList<>();
        participantsByGroup.put(participant.getGroupId(), participants);
      }
      participants.add(participant);
    }
    cursor.close();
    return participantsByGroup;
  }
  
  @Nullable
  public static Cursor getGroupChatCursor(@Nullable UserId groupId)
  {
    // Only rows whose data_4 equals the group-chat message type are members; the type value is
    // inlined as a quoted literal, while the optional group id is bound as an argument.
    String selection = "data_4 = \"" + ChatMessageType.GROUP_CHAT.getValue() + "\"";
    String[] selectionArgs = null;
    if (groupId != null) {
      selection = selection + " AND data_1 = ?";
      selectionArgs = new String[] { String.valueOf(groupId.getName()) };
    }
    BaseTable eventContactsTable = getEventContactsTable();
    // Sorting by data_2 DESC puts admins (1) ahead of other members, and ties are then ordered by
    // display name.
    return eventContactsTable.query(eventContactsTable.getTableName(), new String[] { "_id", "user_Id", "cached_display_name", "data_1", "data_2", "data_3", "data_4" }, selection, selectionArgs, "data_2 DESC , cached_display_name");
  }
  
  @NonNull
  private static BaseTable getEventContactsTable()
  {
    // Looks up the shared event contacts table by name on every call; a table of any other type
    // here would throw ClassCastException at the cast.
    return (EventContactsTable)KandyApplication.getInstance().getDataBase().getTable("Event_Contacts_Table");
  }
  
  /**
   * Puts each group into groups by its UserId, replacing any entry with the same key.
   * limit caps the rows, with -1 meaning no limit. Read errors are logged and swallowed, so
   * the map may hold only the groups read before the failure.
   */
  public final void loadGroups(@NonNull HashMap<UserId, GroupRecord> groups, String selection, String[] selectionArgs, int limit, boolean withParticipants)
  {
    long start = System.currentTimeMillis();
    Cursor cursor = null;
    try
    {
      // A limit of -1 becomes a null limit string, so the query is unbounded; a limit of 20
      // becomes "20".
      cursor = queryWithOrder("Groups_Table", null, selection, selectionArgs, null, limit == -1 ? null : String.valueOf(limit));
      LogManager.logger.debug("GroupsTable:loadGroups sql");
      HashMap participantsByGroup = null;
      // Members of all groups are read once before the loop instead of being queried per group
      // row.
      if (withParticipants) {
        participantsByGroup = getGroupChatParticipants();
      }
      while (cursor.moveToNext())
      {
        UserId groupId = new UserId(cursor.getString(cursor.getColumnIndex("group_id")), TServiceId.EfringGroup);
        String name = cursor.getString(cursor.getColumnIndex("group_name"));
        
        // creation_date is read as epoch milliseconds.
        Date creationDate = new Date(cursor.getLong(cursor.getColumnIndex("creation_date")));
        boolean muted = cursor.getInt(cursor.getColumnIndex("group_muted")) == 1;
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        String imagePath = cursor.getString(cursor.getColumnIndex("group_image"));
        Uri imageUri = null;
        if ((imagePath != null) && (!imagePath.isEmpty())) {
          imageUri = Uri.parse("file://" + imagePath);
        }
        GroupRecord group = new GroupRecord(groupId);
        group.setId(id);
        group.setName(name);
        group.setCreationDate(creationDate);
        try
        {
          group.setImage(imageUri);
        }
        catch (com.ixroto.kandy.api.d.SdkException imageError)
        {
          LogManager.logger.warn("GroupsTable:loadGroups group without image: " + imageError.getMessage());
        }
        group.setMuted(muted);
        List participants;
        // Groups that have no member rows are left without setParticipants being called.
        if (withParticipants)
        {
          participants = (List)participantsByGroup.get(group.getUserId());
          if (participants != null) {
            group.setParticipants(participants);
          }
        }
        groups.put(group.getUserId(), group);
      }
    }
    catch (Exception e)
    {
      LogManager.logger.error("GroupsTable:loadGroups error while reading groups from the DB");
      e.printStackTrace();
    }
    finally
    {
      // The cursor is closed and the load time is logged whether reading finished or failed.
      if (cursor != null) {
        cursor.close();
      }
      LogManager.logger.debug("GroupsTable:loadGroups loading time " + (System.currentTimeMillis() - start) + " ms.");
    }
  }
  
  /**
   * Runs one group update in its own transaction and returns the number of group rows changed, or
   * -1 when the group row update threw. The transaction is marked successful in both cases, so
   * participant writes made before a later participant error are kept. Being synchronized, it
   * cannot interleave with updateGroups on the same table object.
   */
  public final synchronized int updateGroup(@NonNull GroupRecord group)
  {
    SQLiteDatabase db = getDatabase();
    try
    {
      db.beginTransaction();
      int updated = updateGroupWithParticipants(group);
      db.setTransactionSuccessful();
      return updated;
    }
    finally
    {
      db.endTransaction();
    }
  }
  
  /**
   * Deletes each listed member's row for this group inside one transaction and returns the summed
   * delete counts; an empty list deletes nothing and returns 0.
   */
  public final int deleteParticipants(@NonNull UserId groupId, @NonNull List<GroupParticipant> participants)
  {
    SQLiteDatabase db = getDatabase();
    int deleted = 0;
    db.beginTransaction();
    try
    {
      Iterator iterator = participants.iterator();
      while (iterator.hasNext())
      {
        GroupParticipant participant = (GroupParticipant)iterator.next();
        String[] whereArgs = { groupId.getName(), participant.getUserId().getName() };
        deleted += db.delete(getEventContactsTable().getTableName(), "data_1 = ? AND user_Id = ? ", whereArgs);
      }
      db.setTransactionSuccessful();
    }
    catch (SQLException e)
    {
      LogManager.logger.warn("GRoupsTable:deleteParticipants failed " + e);
    }
    finally
    {
      db.endTransaction();
    }
    return deleted;
  }
  
  /**
   * Wraps one group in a list for insertGroups and returns true when the result list comes back
   * non-empty.
   */
  public final boolean insertGroup(GroupRecord group)
    throws SQLException, IllegalStateException
  {
    ArrayList<GroupRecord> groups = new ArrayList<>();
    groups.add(group);
    List inserted = insertGroups(groups);
    return (inserted != null) && (inserted.size() > 0);
  }
  
  @Nullable
  public final ArrayList<GroupRecord> insertGroups(@Nullable List<GroupRecord> groups)
  {
    if (groups == null || groups.isEmpty()) {
      return null;
    }
    SQLiteDatabase db = getDatabase();
    ArrayList<GroupRecord> inserted = new ArrayList<>();
    try
    {
      db.beginTransaction();
      Iterator iterator = groups.iterator();
      while (iterator.hasNext())
      {
        GroupRecord group = (GroupRecord)iterator.next();
        // groupInserted and insertedParticipants record what this group has written so far, which
        // is exactly what removeInsertedGroup deletes on failure.
        boolean groupInserted = false;
        ArrayList<GroupParticipant> insertedParticipants = new ArrayList<>();
        try
        {
          groupInserted = insert(group) != -1L;
          Iterator participantIterator = group.getParticipants().iterator();
          while (participantIterator.hasNext())
          {
            GroupParticipant participant = (GroupParticipant)participantIterator.next();
            // Participants in any state other than New are skipped rather than inserted.
            if (participant.getState() == RecordState.New)
            {
              if (getEventContactsTable().insert(participant) != -1L) {
                insertedParticipants.add(participant);
              }
            }
          }
          inserted.add(group);
        }
        catch (SQLException e)
        {
          LogManager.logger.warn("GroupsTable:insertGroups failed " + e + " ");
          removeInsertedGroup(group, groupInserted, insertedParticipants);
        }
        catch (IllegalStateException e)
        {
          LogManager.logger.warn("GroupsTable: wrong participant state " + e);
          removeInsertedGroup(group, groupInserted, insertedParticipants);
        }
      }
      // The transaction is marked successful even when some groups failed, because their rows were
      // already removed.
      db.setTransactionSuccessful();
    }
    finally
    {
      db.endTransaction();
    }
    return inserted;
  }
  
  /**
   * Undoes a partly inserted group: it deletes the participant rows that group added, through
   * deleteParticipants' own transaction, and deletes the group row only when its insert succeeded.
   */
  private void removeInsertedGroup(@NonNull GroupRecord group, boolean groupInserted, @NonNull List<GroupParticipant> insertedParticipants)
  {
    deleteParticipants(group.getUserId(), insertedParticipants);
    if (groupInserted) {
      getDatabase().delete("Groups_Table", "group_id = ?", new String[] { group.getUserId().getName() });
    }
  }
  
  @Nullable
  public final GroupRecord getGroupById(String groupId, boolean withParticipants)
  {
    HashMap<UserId, GroupRecord> groups = new HashMap<>();
    // Caps the query at 20 rows; because group_id is UNIQUE, a match yields one entry, and that
    // entry is returned.
    loadGroups(groups, "group_id = ?", new String[] { groupId }, 20, withParticipants);
    if (!groups.isEmpty()) {
      return groups.values().iterator().next();
    }
    LogManager.logger.warn("GroupsTable:getGroupByIDFromDB: No Groups were found");
    return null;
  }
  
  public final boolean groupExists(String groupId)
  {
    // Returns true when at least one row has this group_id, and the cursor is closed on both
    // paths.
    Cursor cursor = query("Groups_Table", new String[] { "group_id" }, "group_id= ?", new String[] { groupId }, null);
    if ((cursor != null) && (cursor.moveToFirst()))
    {
      cursor.close();
      return true;
    }
    if (cursor != null) {
      cursor.close();
    }
    LogManager.logger.debug("ChatTAble:checkIfMessageAlreadyInDB message not in db");
    return false;
  }
  
  /**
   * This must not run on the main thread.
   */
  public static boolean isParticipantInGroup(@NonNull UserId groupId, @NonNull UserId memberId)
  {
    SystemUtils.assertNotMainThread("GroupsTable:isParticipantInGroup:");
    boolean inGroup = false;
    // The Groups_Table instance only runs the query; the rows it reads come from the event
    // contacts table.
    GroupsTable groupsTable = (GroupsTable)KandyApplication.getInstance().getDataBase().getTable("Groups_Table");
    Cursor cursor = groupsTable.query(getEventContactsTable().getTableName(), new String[] { "user_Id" }, "data_1=? AND user_Id=?", new String[] { groupId.getName(), memberId.getName() }, null);
    if (cursor != null)
    {
      // Any matching member row, as counted by getCount, means membership.
      if (cursor.getCount() > 0) {
        inGroup = true;
      }
      cursor.close();
    }
    return inGroup;
  }
  
  /**
   * A non-empty list returns true when every group updates. An SQLException is logged, rolls back
   * every group in the batch and returns false.
   */
  public final synchronized boolean updateGroups(@Nullable List<GroupRecord> groups)
  {
    if (groups == null || groups.isEmpty()) {
      return false;
    }
    SQLiteDatabase db = getDatabase();
    db.beginTransaction();
    try
    {
      Iterator iterator = groups.iterator();
      while (iterator.hasNext())
      {
        GroupRecord group = (GroupRecord)iterator.next();
        // Only -1, meaning the group row update threw, aborts the batch. A group with no stored
        // row returns 0 and does not abort it, and participant failures are not reported here.
        if (updateGroupWithParticipants(group) == -1) {
          throw new SQLException("GroupsTable:updateGroups group update failed");
        }
      }
      db.setTransactionSuccessful();
    }
    catch (SQLException e)
    {
      LogManager.logger.warn("GroupsTable:insertGroups failed " + e);
      // Returning here skips setTransactionSuccessful, so endTransaction in finally rolls back
      // every group written so far.
      return false;
    }
    finally
    {
      db.endTransaction();
    }
    return true;
  }
  
  /**
   * Updates the group row by group_id, then upserts each participant, and returns the group row
   * count (normally 0 or 1) or -1 if the group update threw. Participant counts are never added to
   * the result, and an exception in the participant phase is logged while the group count is still
   * returned.
   */
  private int updateGroupWithParticipants(@NonNull GroupRecord group)
  {
    SQLiteDatabase db = getDatabase();
    ArrayList<GroupParticipant> storedParticipants = new ArrayList<>();
    int updated;
    boolean groupStored;
    try
    {
      new ContentValues();
      ContentValues values = group.toContentValues();
      updated = db.update("Groups_Table", values, "group_id = ?", new String[] { group.getUserId().getName() });
      groupStored = updated > 0;
    }
    catch (Exception e)
    {
      LogManager.logger.debug("GroupsTable:updateGroup: failed " + e);
      return -1;
    }
    try
    {
      LogManager.logger.debug("GroupsTable:updateGroup = " + group.getUserId().getName());
      new ContentValues();
      boolean allParticipantsStored = true;
      Iterator iterator = group.getParticipants().iterator();
      while (iterator.hasNext())
      {
        GroupParticipant participant = (GroupParticipant)iterator.next();
        ContentValues values = participant.toContentValues();
        String[] whereArgs = { group.getUserId().getName(), participant.getUserId().getName() };
        // Participant rows are matched on both group id (data_1) and user id, so the same user in
        // two groups has two separate rows.
        int updatedParticipants = db.update(getEventContactsTable().getTableName(), values, "data_1 = ? AND user_Id = ?", whereArgs);
        LogManager.logger.debug("GroupsTable:updateGroup: " + group.getUserId().getName() + " updated participants: " + updatedParticipants);
        if (updatedParticipants <= 0)
        {
          // Participant row did not exist yet, so insert it
          if (getEventContactsTable().insert(participant) == -1L)
          {
            LogManager.logger.debug("GroupsTable:updateGroup: " + group.getUserId().getName() + " new participant wasn't added because of error: " + participant.getUserId().getName());
            // One failed insert blocks replacing the group's participant list, but the loop goes
            // on with the remaining participants.
            allParticipantsStored = false;
          }
          else
          {
            storedParticipants.add(participant);
            LogManager.logger.debug("GroupsTable:updateGroup: " + group.getUserId().getName() + " new participant was added: " + participant.getUserId().getName());
          }
        }
        else
        {
          // A participant whose row was updated counts as stored.
          storedParticipants.add(participant);
        }
        values.clear();
      }
      // Participants are replaced only when the group row and every participant were stored
      if (groupStored && allParticipantsStored) {
        group.setParticipants(storedParticipants);
      }
      return updated;
    }
    catch (Exception e)
    {
      LogManager.logger.debug("GroupsTable:updateGroup: failed " + e);
    }
    return updated;
  }
  
  /**
   * Sets group_image to NULL for this group, so loadGroups later gives it no image URI; returns
   * the rows changed, which is 0 when the group is absent.
   */
  public final int removeGroupImage(@NonNull GroupRecord group)
  {
    SQLiteDatabase db = getDatabase();
    ContentValues values = new ContentValues();
    values.put("group_image", (String)null);
    int updated = db.update("Groups_Table", values, "group_id = ?", new String[] { group.getUserId().getName() });
    LogManager.logger.debug("GroupsTable:updateGroup = " + group.getUserId().getName());
    return updated;
  }
  
  @Override
  @NonNull
  public final String getTableName()
  {
    return "Groups_Table";
  }
  
  @Override
  @NonNull
  protected final String getTableColumns()
  {
    // group_id is UNIQUE and NOT NULL, so inserting a second row for the same group fails;
    // creation_date holds milliseconds, and group_muted holds 1 when muted.
    return "group_id TEXT NOT NULL UNIQUE, group_name TEXT, group_image TEXT, creation_date UNSIGNED BIG INT , group_muted INTEGER";
  }
}
