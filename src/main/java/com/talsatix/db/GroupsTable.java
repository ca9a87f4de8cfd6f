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
import com.talsatix.log.LogManager2;
import com.talsatix.ui.SystemUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Groups are stored here; their participants are rows in the event contacts table, with data_1
 * holding the group name and user_Id the member.
 */
public final class GroupsTable
  extends BaseTable
{
  public GroupsTable(DatabaseHelper paramDatabaseHelper)
  {
    super(paramDatabaseHelper);
  }
  
  /**
   * True for either group service id, and false for null because the comparison is made on the
   * constants.
   */
  public static boolean isGroupService(TServiceId paramTServiceId)
  {
    return TServiceId.EfringGroup.equals(paramTServiceId) || TServiceId.EfringGroupManagment.equals(paramTServiceId);
  }
  
  public static boolean isGroupManagementService(TServiceId paramTServiceId)
  {
    return TServiceId.EfringGroupManagment.equals(paramTServiceId);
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
   * Maps each group id to its participants from every group chat row, or returns null when the
   * query gave no cursor.
   */
  @Nullable
  public static HashMap<UserId, ArrayList<GroupParticipant>> getGroupChatParticipants()
  {
    Cursor localCursor = getGroupChatCursor(null);
    if (localCursor == null) {
      return null;
    }
    HashMap<UserId, ArrayList<GroupParticipant>> localHashMap = new HashMap<>();
    while (localCursor.moveToNext())
    {
      localCursor.getColumnIndex("cached_display_name");
      String str2 = localCursor.getString(localCursor.getColumnIndex("user_Id"));
      UserId localUserId1 = new UserId(str2, TServiceId.EOFServiceId);
      
      // Only a stored 1 marks an admin; any other value reads as false.
      boolean bool1 = localCursor.getInt(localCursor.getColumnIndex("data_2")) == 1;
      boolean bool2 = localCursor.getInt(localCursor.getColumnIndex("data_3")) == 1;
      
      String str1 = localCursor.getString(localCursor.getColumnIndex("data_1"));
      UserId localUserId2 = new UserId(str1, TServiceId.EfringGroup);
      GroupParticipant localGroupParticipant = new GroupParticipant(localUserId2, localUserId1);
      localGroupParticipant.setAdmin(bool1);
      localGroupParticipant.setMuted(bool2);
      // The first row seen for a group creates its list, and later rows append to it in cursor
      // order (admins first, then by display name).
      ArrayList<GroupParticipant> localArrayList = localHashMap.get(localGroupParticipant.getGroupId());
      if (localArrayList == null)
      {
        localArrayList = new ArrayList<>();
        localHashMap.put(localGroupParticipant.getGroupId(), localArrayList);
      }
      localArrayList.add(localGroupParticipant);
    }
    localCursor.close();
    return localHashMap;
  }
  
  /**
   * A null id returns participant rows for every group chat; otherwise data_1 must equal the group
   * name, which is bound as an argument.
   */
  @Nullable
  public static Cursor getGroupChatCursor(@Nullable UserId paramUserId)
  {
    String str = "data_4 = \"" + ChatMessageType.GROUP_CHAT.getValue() + "\"";
    String[] arrayOfString = null;
    if (paramUserId != null) {
      str = str + " AND data_1 = ?";
      arrayOfString = new String[] { String.valueOf(paramUserId.getName()) };
    }
    BaseTable localEventContactsTable = getEventContactsTable();
    // The order data_2 DESC puts admins first, and display name breaks ties.
    return localEventContactsTable.query(localEventContactsTable.getTableName(), new String[] { "_id", "user_Id", "cached_display_name", "data_1", "data_2", "data_3", "data_4" }, str, arrayOfString, "data_2 DESC , cached_display_name");
  }
  
  @NonNull
  private static BaseTable getEventContactsTable()
  {
    // Throws ClassCastException if the table registered under this name is not an
    // EventContactsTable.
    return (EventContactsTable)KandyApplication.getInstance().getDataBase().getTable("Event_Contacts_Table");
  }
  
  /**
   * Puts each group into paramHashMap by its UserId, replacing any entry with the same key.
   * paramInt is a row limit, with -1 meaning no limit. Read errors are logged and swallowed, so
   * the map may hold only the groups read before the failure.
   */
  public final void loadGroups(@NonNull HashMap<UserId, GroupRecord> paramHashMap, String paramString, String[] paramArrayOfString, int paramInt, boolean paramBoolean)
  {
    long l1 = System.currentTimeMillis();
    Cursor localCursor = null;
    try
    {
      // A limit of -1 becomes a null LIMIT; for example, 20 becomes "20".
      localCursor = queryWithOrder("Groups_Table", null, paramString, paramArrayOfString, null, paramInt == -1 ? null : String.valueOf(paramInt));
      LogManager2.logger.debug("GroupsTable:loadGroups sql");
      HashMap localHashMap = null;
      // Participants are loaded with one query for all groups, not one query per group.
      if (paramBoolean) {
        localHashMap = getGroupChatParticipants();
      }
      while (localCursor.moveToNext())
      {
        String str = localCursor.getString(localCursor.getColumnIndex("group_id"));
        UserId localUserId = new UserId(str, TServiceId.EfringGroup);
        String str1 = localCursor.getString(localCursor.getColumnIndex("group_name"));
        
        // creation_date holds epoch milliseconds.
        Date localDate = new Date(localCursor.getLong(localCursor.getColumnIndex("creation_date")));
        boolean bool = localCursor.getInt(localCursor.getColumnIndex("group_muted")) == 1;
        int j = localCursor.getInt(localCursor.getColumnIndex("_id"));
        String str2 = localCursor.getString(localCursor.getColumnIndex("group_image"));
        Uri localUri = null;
        if ((str2 != null) && (!str2.isEmpty())) {
          localUri = Uri.parse("file://" + str2);
        }
        GroupRecord localGroupRecord1 = new GroupRecord(localUserId);
        localGroupRecord1.setId(j);
        localGroupRecord1.setName(str1);
        localGroupRecord1.setCreationDate(localDate);
        // A bad image only gets logged, and the group is still returned without it.
        try
        {
          localGroupRecord1.setImage(localUri);
        }
        catch (com.ixroto.kandy.api.d.SdkException localImageException)
        {
          LogManager2.logger.warn("GroupsTable:loadGroups group without image: " + localImageException.getMessage());
        }
        localGroupRecord1.setMuted(bool);
        List localList;
        if (paramBoolean)
        {
          // A group with no participant rows keeps the participant list the new record starts
          // with.
          localList = (List)localHashMap.get(localGroupRecord1.getUserId());
          if (localList != null) {
            localGroupRecord1.setParticipants(localList);
          }
        }
        paramHashMap.put(localGroupRecord1.getUserId(), localGroupRecord1);
      }
    }
    catch (Exception localException)
    {
      LogManager2.logger.error("GroupsTable:loadGroups error while reading groups from the DB");
      localException.printStackTrace();
    }
    finally
    {
      // Runs on both success and failure, so the cursor is always released and the time is always
      // logged.
      if (localCursor != null) {
        localCursor.close();
      }
      long l2 = System.currentTimeMillis() - l1;
      LogManager2.logger.debug("GroupsTable:loadGroups loading time " + l2 + " ms.");
    }
  }
  
  /**
   * Updates the group and its participants in one transaction. It returns the number of group rows
   * updated, or -1 if the group update threw.
   */
  public final synchronized int updateGroup(@NonNull GroupRecord paramGroupRecord)
  {
    SQLiteDatabase localSQLiteDatabase = getDatabase();
    try
    {
      localSQLiteDatabase.beginTransaction();
      int i = updateGroupWithParticipants(paramGroupRecord);
      localSQLiteDatabase.setTransactionSuccessful();
      return i;
    }
    finally
    {
      localSQLiteDatabase.endTransaction();
    }
  }
  
  /**
   * Deletes every listed member from the group in one transaction and returns the rows removed. An
   * SQLException is logged and rolls back every delete.
   */
  public final int deleteParticipants(@NonNull UserId paramUserId, @NonNull List<GroupParticipant> paramList)
  {
    SQLiteDatabase localSQLiteDatabase = getDatabase();
    int i = 0;
    localSQLiteDatabase.beginTransaction();
    try
    {
      Iterator localIterator = paramList.iterator();
      while (localIterator.hasNext())
      {
        GroupParticipant localGroupParticipant = (GroupParticipant)localIterator.next();
        String[] arrayOfString = { paramUserId.getName(), localGroupParticipant.getUserId().getName() };
        i += localSQLiteDatabase.delete(getEventContactsTable().getTableName(), "data_1 = ? AND user_Id = ? ", arrayOfString);
      }
      localSQLiteDatabase.setTransactionSuccessful();
    }
    catch (SQLException localSQLException)
    {
      LogManager2.logger.warn("GRoupsTable:deleteParticipants failed " + localSQLException);
    }
    finally
    {
      localSQLiteDatabase.endTransaction();
    }
    return i;
  }
  
  /**
   * True only when the group and its New participants were inserted without an SQLException or
   * IllegalStateException.
   */
  public final boolean insertGroup(GroupRecord paramGroupRecord)
    throws SQLException, IllegalStateException
  {
    ArrayList<GroupRecord> localArrayList = new ArrayList<>();
    localArrayList.add(paramGroupRecord);
    List localList = insertGroups(localArrayList);
    return (localList != null) && (localList.size() > 0);
  }
  
  @Nullable
  public final ArrayList<GroupRecord> insertGroups(@Nullable List<GroupRecord> paramList)
  {
    if (paramList == null || paramList.isEmpty()) {
      return null;
    }
    SQLiteDatabase localSQLiteDatabase = getDatabase();
    ArrayList<GroupRecord> localArrayList = new ArrayList<>();
    try
    {
      localSQLiteDatabase.beginTransaction();
      Iterator localIterator = paramList.iterator();
      while (localIterator.hasNext())
      {
        GroupRecord localGroupRecord = (GroupRecord)localIterator.next();
        boolean bool = false;
        ArrayList<GroupParticipant> localArrayList1 = new ArrayList<>();
        try
        {
          bool = insert(localGroupRecord) != -1L;
          List localList = localGroupRecord.getParticipants();
          Iterator localIterator1 = localList.iterator();
          while (localIterator1.hasNext())
          {
            GroupParticipant localGroupParticipant = (GroupParticipant)localIterator1.next();
            // Only participants in state New are inserted here; participants in any other state
            // are not written.
            if (localGroupParticipant.getState() == RecordState.New)
            {
              if (getEventContactsTable().insert(localGroupParticipant) != -1L) {
                localArrayList1.add(localGroupParticipant);
              }
            }
          }
          localArrayList.add(localGroupRecord);
        }
        catch (SQLException localSQLException)
        {
          LogManager2.logger.warn("GroupsTable:insertGroups failed " + localSQLException + " ");
          removeInsertedGroup(localGroupRecord, bool, localArrayList1);
        }
        catch (IllegalStateException localIllegalStateException)
        {
          LogManager2.logger.warn("GroupsTable: wrong participant state " + localIllegalStateException);
          removeInsertedGroup(localGroupRecord, bool, localArrayList1);
        }
      }
      localSQLiteDatabase.setTransactionSuccessful();
    }
    finally
    {
      localSQLiteDatabase.endTransaction();
    }
    return localArrayList;
  }
  
  private void removeInsertedGroup(@NonNull GroupRecord paramGroupRecord, boolean paramBoolean, @NonNull List<GroupParticipant> paramList)
  {
    deleteParticipants(paramGroupRecord.getUserId(), paramList);
    if (paramBoolean) {
      getDatabase().delete("Groups_Table", "group_id = ?", new String[] { paramGroupRecord.getUserId().getName() });
    }
  }
  
  @Nullable
  public final GroupRecord getGroupById(String paramString, boolean paramBoolean)
  {
    String str = "group_id = ?";
    String[] arrayOfString = { paramString };
    HashMap<UserId, GroupRecord> localHashMap = new HashMap<>();
    // group_id is UNIQUE, so at most one row matches whatever the limit.
    loadGroups(localHashMap, str, arrayOfString, 20, paramBoolean);
    if (!localHashMap.isEmpty()) {
      return (GroupRecord)localHashMap.values().iterator().next();
    }
    LogManager2.logger.warn("GroupsTable:getGroupByIDFromDB: No Groups were found");
    return null;
  }
  
  /**
   * False when the query returns no cursor or no row; the cursor is closed on both paths.
   */
  public final boolean groupExists(String paramString)
  {
    Cursor localCursor = query("Groups_Table", new String[] { "group_id" }, "group_id= ?", new String[] { paramString }, null);
    if ((localCursor != null) && (localCursor.moveToFirst()))
    {
      localCursor.close();
      return true;
    }
    if (localCursor != null) {
      localCursor.close();
    }
    LogManager2.logger.debug("ChatTAble:checkIfMessageAlreadyInDB message not in db");
    return false;
  }
  
  /**
   * paramUserId1 is the group and paramUserId2 the member. This must not run on the main thread.
   */
  public static boolean isParticipantInGroup(@NonNull UserId paramUserId1, @NonNull UserId paramUserId2)
  {
    SystemUtils.assertNotMainThread("GroupsTable:isParticipantInGroup:");
    boolean bool = false;
    // The Groups_Table object only runs the query; the rows read come from the event contacts
    // table.
    GroupsTable localGroupsTable = (GroupsTable)KandyApplication.getInstance().getDataBase().getTable("Groups_Table");
    String[] arrayOfString = { "user_Id" };
    String str1 = "data_1=? AND user_Id=?";
    String[] arrayOfString1 = { paramUserId1.getName(), paramUserId2.getName() };
    String str2 = getEventContactsTable().getTableName();
    Cursor localCursor = localGroupsTable.query(str2, arrayOfString, str1, arrayOfString1, null);
    if (localCursor != null)
    {
      if (localCursor.getCount() > 0) {
        bool = true;
      }
      localCursor.close();
    }
    return bool;
  }
  
  /**
   * A non-empty list returns true when every group updates. An SQLException is logged, rolls back
   * every group in the batch and returns false.
   */
  public final synchronized boolean updateGroups(@Nullable List<GroupRecord> paramList)
  {
    if (paramList == null || paramList.isEmpty()) {
      return false;
    }
    SQLiteDatabase localSQLiteDatabase = getDatabase();
    localSQLiteDatabase.beginTransaction();
    try
    {
      Iterator localIterator = paramList.iterator();
      while (localIterator.hasNext())
      {
        GroupRecord localGroupRecord = (GroupRecord)localIterator.next();
        if (updateGroupWithParticipants(localGroupRecord) == -1) {
          throw new SQLException("GroupsTable:updateGroups group update failed");
        }
      }
      localSQLiteDatabase.setTransactionSuccessful();
    }
    catch (SQLException localSQLException)
    {
      LogManager2.logger.warn("GroupsTable:insertGroups failed " + localSQLException);
      return false;
    }
    finally
    {
      localSQLiteDatabase.endTransaction();
    }
    return true;
  }
  
  /**
   * Updates the group row by group_id, then updates each participant by group and member,
   * inserting it when no row matched. Both callers wrap this in a transaction.
   */
  private int updateGroupWithParticipants(@NonNull GroupRecord paramGroupRecord)
  {
    SQLiteDatabase localSQLiteDatabase = getDatabase();
    ArrayList<GroupParticipant> localArrayList = new ArrayList<>();
    int i;
    boolean bool1;
    try
    {
      new ContentValues();
      ContentValues localContentValues = paramGroupRecord.toContentValues();
      i = localSQLiteDatabase.update("Groups_Table", localContentValues, "group_id = ?", new String[] { paramGroupRecord.getUserId().getName() });
      // Zero rows means the group is not stored; participants are still written, but the record's
      // list is then left unchanged.
      bool1 = i > 0;
    }
    catch (Exception localException)
    {
      LogManager2.logger.debug("GroupsTable:updateGroup: failed " + localException);
      return -1;
    }
    try
    {
      LogManager2.logger.debug("GroupsTable:updateGroup = " + paramGroupRecord.getUserId().getName());
      new ContentValues();
      // Turns false as soon as any participant insert returns -1.
      boolean bool2 = true;
      Iterator localIterator = paramGroupRecord.getParticipants().iterator();
      while (localIterator.hasNext())
      {
        GroupParticipant localGroupParticipant = (GroupParticipant)localIterator.next();
        ContentValues localContentValues = localGroupParticipant.toContentValues();
        String[] arrayOfString = { paramGroupRecord.getUserId().getName(), localGroupParticipant.getUserId().getName() };
        int j = localSQLiteDatabase.update(getEventContactsTable().getTableName(), localContentValues, "data_1 = ? AND user_Id = ?", arrayOfString);
        LogManager2.logger.debug("GroupsTable:updateGroup: " + paramGroupRecord.getUserId().getName() + " updated participants: " + j);
        if (j <= 0)
        {
          // Participant row did not exist yet, so insert it
          if (getEventContactsTable().insert(localGroupParticipant) == -1L)
          {
            LogManager2.logger.debug("GroupsTable:updateGroup: " + paramGroupRecord.getUserId().getName() + " new participant wasn't added because of error: " + localGroupParticipant.getUserId().getName());
            bool2 = false;
          }
          else
          {
            localArrayList.add(localGroupParticipant);
            LogManager2.logger.debug("GroupsTable:updateGroup: " + paramGroupRecord.getUserId().getName() + " new participant was added: " + localGroupParticipant.getUserId().getName());
          }
        }
        else
        {
          localArrayList.add(localGroupParticipant);
        }
        localContentValues.clear();
      }
      // Participants are replaced only when the group row and every participant were stored
      if (bool1 && bool2) {
        paramGroupRecord.setParticipants(localArrayList);
      }
      return i;
    }
    catch (Exception localException)
    {
      // A participant failure still returns the group update count, not -1.
      LogManager2.logger.debug("GroupsTable:updateGroup: failed " + localException);
    }
    return i;
  }
  
  /**
   * Clearing group_image makes loadGroups give this group no image. Returns 0 when the group is
   * not stored.
   */
  public final int removeGroupImage(@NonNull GroupRecord paramGroupRecord)
  {
    SQLiteDatabase localSQLiteDatabase = getDatabase();
    ContentValues localContentValues = new ContentValues();
    localContentValues.put("group_image", (String)null);
    int i = localSQLiteDatabase.update("Groups_Table", localContentValues, "group_id = ?", new String[] { paramGroupRecord.getUserId().getName() });
    LogManager2.logger.debug("GroupsTable:updateGroup = " + paramGroupRecord.getUserId().getName());
    return i;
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
    // group_id is UNIQUE, so a second insert with the same id fails in SQLite. creation_date is
    // read as epoch milliseconds, and group_muted is read as muted only when it is 1.
    return "group_id TEXT NOT NULL UNIQUE, group_name TEXT, group_image TEXT, creation_date UNSIGNED BIG INT , group_muted INTEGER";
  }
}
