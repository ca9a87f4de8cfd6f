/*
 * Rebuilds the events table from the old Events_table and Chats_Table, then rebuilds
 * Event_Contacts_Table so that its event_id refers to the new event rows. migrate counts the old
 * rows, drops and recreates the events table, and copies non-chat events through a cursor and chat
 * events loaded by ChatsTable. It then checks the new row count against the expected total.
 * Contacts are joined into a temp table on data_1, which carries each old event's _id. After that
 * the original table is dropped, recreated and refilled from the temp table. Each step returns a
 * MigrationResult code, and migrate returns early when that code is FAILED or EMPTY.
 */
package com.talsatix.query.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.chat.ChatMessageItem;
import com.talsatix.comm.answer.CallException;
import com.talsatix.db.BaseTable;
import com.talsatix.db.ChatsTable;
import com.talsatix.db.DatabaseHelper;
import com.talsatix.db.DbTable;
import com.talsatix.db.EventContactsTable;
import com.talsatix.db.RecordState;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.EventType;
import com.talsatix.event.TimelineEvent;
import com.talsatix.log.LogManager;

import java.util.ArrayList;

public class DatabaseMigration {
    private static final String TAG = "com.talsatix.n.b.a";

    /**
     * Moves events and chats from the old tables into the recreated events table
     * and rebuilds the event contacts table.
     *
     * @param helper gives access to the table definitions
     * @param db     The database to be modified.
     * @return one of the {@link MigrationResult} values
     */
    public static int migrate(@NonNull DatabaseHelper helper, @NonNull SQLiteDatabase db) {
        int result;
        // Both counts are taken before the events table is dropped and recreated; their sum is the
        // expected total passed to copyEvents. Incoming and outgoing chat events are left out of eventCount.
        int eventCount = DatabaseMigration.countRows(db, "Events_table", "EventType"
                + " != " + EventType.CHAT_OUT_GOING.toInt() + " AND EventType != " + EventType.CHAT_INCOMING.toInt());
        int chatCount = DatabaseMigration.countRows(db, "Chats_Table", null);
        DatabaseMigration.dropTable(db, EventsTable.eventsTable);
        // A FAILED result from creating the table ends the migration before any data is copied.
        result = createTable(db, helper.getTable(EventsTable.eventsTable));
        if (isFailure(result)) {
            return result;
        }
        // Expected total, e.g. 10 non-chat events plus 4 chat rows gives 14, which copyEvents
        // compares with the row count of the new table.
        int itemsCount = eventCount + chatCount;
        if (itemsCount > 0) {
            result = copyEvents(db, itemsCount, (EventsTable) helper.getTable(EventsTable.eventsTable));
            if (isFailure(result)) {
                return result;
            }
            // Reached only when copyEvents returned SUCCESS or PARTIAL; the contacts table is
            // rebuilt only if its temp table could be created.
            result = createTempTable(db, (EventContactsTable) helper.getTable("Event_Contacts_Table"));
            if (!isFailure(result)) {
                result = copyEventContacts(db, (EventContactsTable) helper.getTable("Event_Contacts_Table"));
            }
        } else {
            // With both old tables empty, nothing is copied, the contacts table is left as it is
            // and the result is SUCCESS.
            LogManager.logger.info(TAG + "no need to copy data old table are empty");
            result = DatabaseMigration.MigrationResult.SUCCESS;
        }
        return result;
    }

    /**
     * Returns SUCCESS only when every original contact row ends up in the temp table, either
     * through the join or as a row with a null event_id.
     */
    private static int copyEventContacts(@NonNull SQLiteDatabase db, @NonNull  EventContactsTable eventContactsTable) {
        int itemsCoppied;
        int itemsCounter;
        int result;
        // Taken before any insert, this count is the target the copied rows must reach.
        itemsCounter = countRows(db, "Event_Contacts_Table", null);
        // The old event_id is matched against the new row's data_1 column to pick up the new _id.
        // The user_Id is written both to user_Id and to data_1.
        String sql = "INSERT INTO " + eventContactsTable.getTempTableName() +
                " ( _id , user_Id , event_id , cached_display_name , data_1 , data_2 , data_3 , data_4 , cached_phone_number ) " +
                " SELECT a._id , a.user_Id , b._id event_id , " +
                "a.cached_display_name , a.user_Id , a.data_2 , a.data_3 , " +
                "a.data_4 , a.cached_phone_number" +
                " FROM Event_Contacts_Table a JOIN " + EventsTable.eventsTable + " b ON a.event_id = b.data_1";
        try {
            db.execSQL(sql);
            itemsCoppied = countRows(db, eventContactsTable.getTempTableName(), null);
            // The join drops contacts whose event_id matches no new row's data_1, so any shortfall
            // is first treated as a failure.
            result = itemsCoppied == itemsCounter ? DatabaseMigration.MigrationResult.SUCCESS : DatabaseMigration.MigrationResult.FAILED;
            // contacts without an event are kept as they are
            if (isFailure(result)) {
                // Rows with a null event_id can never satisfy the join's equality, so they are
                // added unchanged. For example, 10 contacts with 8 joined and 2 null gives 8 + 2 =
                // 10 and SUCCESS. SELECT * relies on the temp table having the same columns in the
                // same order as the original.
                String noEventes = "INSERT INTO Event_Contacts_Table_tmp SELECT *  FROM Event_Contacts_Table WHERE event_id is null";
                db.execSQL(noEventes);
                int count = countRows(db, "Event_Contacts_Table", "event_id is null");
                result = itemsCoppied + count == itemsCounter ? DatabaseMigration.MigrationResult.SUCCESS : DatabaseMigration.MigrationResult.FAILED;
            }
            if (!isFailure(result)) {
                // The original is dropped only after the counts match. It is recreated from its
                // schema and refilled from the temp table, and the temp table is dropped only
                // after that copy succeeds, so on failure it still holds the rows.
                result = dropTable(db, "Event_Contacts_Table");
                if (!isFailure(result)) {
                    createTable(db, eventContactsTable);
                    result = copyTable(db, "Event_Contacts_Table_tmp", "Event_Contacts_Table");
                    if (!isFailure(result)) {
                        dropTable(db, "Event_Contacts_Table_tmp");
                    }
                }
            }
        } catch (SQLException sqlException) {
            LogManager.logException(TAG + "faled to backup events contacts", sqlException);
            // Any SQL error in these steps gives FAILED; statements that already ran are not
            // undone here.
            result = DatabaseMigration.MigrationResult.FAILED;
        }

        return result;
    }

    private static int copyTable(@NonNull SQLiteDatabase db, String fromTableTempName, String newTableName) {
        int result;
        // INSERT … SELECT * matches columns by position, so both tables need the same column
        // order.
        String sql = "INSERT INTO " + newTableName + " SELECT *  FROM " + fromTableTempName;
        try {
            db.execSQL(sql);
            result = DatabaseMigration.MigrationResult.SUCCESS;
        } catch (SQLException e) {
            LogManager.logException(TAG + "faled to copy from table " + fromTableTempName + " to table " + newTableName, e);
            result = DatabaseMigration.MigrationResult.FAILED;
        }
        return result;
    }

    private static int dropTable(@NonNull SQLiteDatabase db, String table) {
        int result;
        // Without IF EXISTS a missing table raises SQLException, which becomes FAILED.
        String sql = "DROP TABLE " + table;
        try {
            db.execSQL(sql);
            result = DatabaseMigration.MigrationResult.SUCCESS;
        } catch (SQLException e) {
            LogManager.logException(TAG + "faled to drop table " + table, e);
            result = DatabaseMigration.MigrationResult.FAILED;
        }
        return result;
    }

    private static int createTempTable(@NonNull SQLiteDatabase db, @NonNull BaseTable tableName) {
        int result;

        String sql = tableName.getTempCreateTableSql();
        try {
            db.execSQL(sql);
            result = DatabaseMigration.MigrationResult.SUCCESS;
        } catch (SQLException e) {
            LogManager.logException(TAG + "failed to create temp table for " + tableName.getTableName(), e);
            result = DatabaseMigration.MigrationResult.FAILED;
        }
        return result;
    }

    private static boolean isFailure(int result) {
        // EMPTY counts as failure along with FAILED, while SUCCESS, PARTIAL and SKIPPED let the
        // caller continue.
        return result == DatabaseMigration.MigrationResult.FAILED || result == DatabaseMigration.MigrationResult.EMPTY;
    }

    private static int countRows(@NonNull SQLiteDatabase db, String table, String selection) {
        int tableEventsCount;
        final String COUNT = "total";
        // Builds SELECT COUNT(*) total FROM table with an optional WHERE; a null selection counts
        // every row.
        Cursor cursor = db.query(table, new String[]{"COUNT(*) " + COUNT}, selection,
                null, null, null, null);
        if (cursor.moveToNext()) {
            tableEventsCount = cursor.getInt(cursor.getColumnIndex(COUNT));
        } else {
            // COUNT(*) returns one row even for an empty table, so this branch is only a fallback.
            tableEventsCount = 0;
        }
        cursor.close();
        return tableEventsCount;
    }

    private static int copyEvents(@NonNull SQLiteDatabase db, int totalCount, @NonNull EventsTable mEventsTable) {
        int result;
        // Renames the old columns to the names the new event rows use, so restoreFromCursor can
        // read them, and fills the rest with constants such as _id 0 and ServiceId 1. The old _id
        // goes out as data_1, which the contacts join later matches. Chat event types are left
        // out, matching eventCount in migrate.
        String sql = " SELECT 0 _id , '' uuid , EventType type , '' mime_type , UserId UserId , 1 ServiceId , " +
                " -1 IsIncoming , " +
                " IsNew isUnread , " +
                "CreationTime timestamp , " +
                "data_1 cached_display_name , " +
                "data_4 cached_phone_type , " +
                "Extra data , " +
                "-1 content_download_state , " +
                "-1 MsgStatus , " +
                "_id data_1 , " +
                "'' additional_text , " +
                "data_7 extra_data " +
                "FROM Events_table where EventType != " + EventType.CHAT_INCOMING.toInt() + " AND EventType != " + EventType.CHAT_OUT_GOING.toInt();
        try {
            Cursor cursor = db.rawQuery(sql, null);
            copyEventsFromCursor(cursor, db, mEventsTable);

/* ----------------------------- CHATS ----------------------------------*/
            ChatsTable chatsTable = new ChatsTable();
            // All chats are loaded into memory at once, and each one is inserted as a new record.
            ArrayList<BaseEvent> list = new ArrayList<>();
            chatsTable.loadChats(list, db);
            for (BaseEvent event : list) {
                event.setState(RecordState.New);
                mEventsTable.insertRow(db, event);
            }
            // Counts the whole new table, e.g. an expected 14 with 12 rows gives PARTIAL and 0
            // rows gives EMPTY, which migrate treats as failure.
            int copiedCount = countRows(db, EventsTable.eventsTable, null);
            if (copiedCount != totalCount) {
                LogManager.logger.warning(TAG + " not all events were coppied ");
                result = copiedCount > 0 ? MigrationResult.PARTIAL : MigrationResult.EMPTY;
            } else {
                result = MigrationResult.SUCCESS;
            }

            if (!isFailure(result)) {
                // The cached-name pass returns no code; its errors are only logged, and the steps
                // after it still run.
                updateChatsCachedName(db);
            }
            if (!isFailure(result)) {
                // This code replaces the earlier one, so after a PARTIAL count the step reports
                // SUCCESS if the update succeeds.
                result = updateGroupMessagesServiceIds(db);
            }
        } catch (SQLException sqlException) {
            LogManager.logException(TAG + "faild to copy events data ", sqlException);
            result = DatabaseMigration.MigrationResult.FAILED;
        }
        return result;
    }

    /**
     * Builds one event per row of the type named in its type column, with media type UNKNOWN. It
     * restores the event from the row and then overrides several content values before inserting
     * it.
     */
    private static void copyEventsFromCursor(@Nullable Cursor cursor, SQLiteDatabase db, @NonNull  EventsTable eventsTable) {
        ArrayList<BaseEvent> baseEventArrayList = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                EventType eventType = EventType.fromInt(cursor.getInt(cursor.getColumnIndex("type")));
                TimelineEvent baseEvent = (TimelineEvent) BaseEvent.create(eventType, ChatMessageItem.MediaType.UNKNOWN);
                try {
                    baseEvent.restoreFromCursor(cursor);
                    String jid = cursor.getString(cursor.getColumnIndex("UserId"));
                    // The name and service id taken from the stored user id replace the query's
                    // UserId column and its constant ServiceId of 1.
                    UserId userId = new UserId(jid);
                    baseEvent.toContentValues().remove("UserId");
                    baseEvent.toContentValues().remove("ServiceId");

                    baseEvent.toContentValues().put("UserId", userId.getName());
                    baseEvent.toContentValues().put("ServiceId", String.valueOf(userId.getServiceId().toByte()));
                    // Carries the old _id, aliased as data_1, plus the cached phone type and
                    // display name straight from the row.
                    baseEvent.toContentValues().put("data_1", cursor.getString(cursor.getColumnIndex("data_1")));
                    baseEvent.toContentValues().put("cached_phone_type", cursor.getString(cursor.getColumnIndex("cached_phone_type")));
                    baseEvent.toContentValues().put("cached_display_name", cursor.getString(cursor.getColumnIndex("cached_display_name")));
                    baseEvent.setState(RecordState.New);
                    baseEvent.toContentValues().remove("isUnread");
                    // Every migrated event is stored as read, whatever its old IsNew value was.
                    baseEvent.toContentValues().put("isUnread", 0);
                    if (!TextUtils.isEmpty(baseEvent.getExtraData())) {
                        // extra_data is written only when the restored event has non-empty extra
                        // data.
                        baseEvent.toContentValues().put("extra_data", baseEvent.getExtraData());
                    }

                    eventsTable.insertRow(db, baseEvent);
                } catch (CallException e) {
                    // A CallException skips the insert for this row only, and the loop goes on
                    // with the next row.
                    LogManager.logException(TAG + ":parse event failed", e);
                }
                baseEventArrayList.add(baseEvent);
            }
            // A null cursor copies nothing.
            cursor.close();
        }
    }

    private static int createTable(@NonNull SQLiteDatabase db, @NonNull DbTable table) {
        int result;
        try {
            // Runs the table's own schema SQL; any error is logged and turned into FAILED.
            db.execSQL(table.getSchema());
            result = MigrationResult.SUCCESS;
        } catch (SQLException e) {
            LogManager.logger.error(TAG + ":createTable failed " + table.getTableName() + " " + e);
            result = MigrationResult.FAILED;
        }
        return result;
    }


    private static void updateChatsCachedName(@NonNull SQLiteDatabase db) {
        // Finds each user's latest chat, the maximum Date per UserId in Chats_Table. It pairs that
        // chat with the outgoing chat event in Events_table whose CreationTime equals the Date,
        // and takes that event's data_1 as the display name.
        String sql = "select  a.data_1 cached_display_name , b.MsgUniqueIdentifier  , a.CreationTime timestamp , b.UserId UserId from (select CreationTime , data_1 from Events_table" +
                " where EventType = " + EventType.CHAT_OUT_GOING.toInt() + " ) a " +
                "join ( select UserId, max(Date) Date , MsgUniqueIdentifier from Chats_Table group by UserId ) b on a.CreationTime  = b.Date";
        try {
            Cursor cursor = db.rawQuery(sql, null);
            LogManager.logger.info(TAG + ":updateChatsCachedName exequting query \n" + sql);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String userId = cursor.getString(cursor.getColumnIndex("UserId"));
                    String cachedName = cursor.getString(cursor.getColumnIndex("cached_display_name"));
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("cached_display_name", cachedName);

                    String isOutGoing = String.valueOf(EventType.CHAT_OUT_GOING.toInt());
                    String isIncoming = String.valueOf(EventType.CHAT_INCOMING.toInt());
                    // quotes in the user id are escaped for the SQL literal
                    String whereClause = "UserId = '" + String.valueOf(userId).replace("'", "''") + "' " +
                            " AND (type = " + isOutGoing + " OR type = " + String.valueOf(EventType.GROUP_CHAT.toInt()) + " OR type = " + isIncoming + " )";
                    // Sets the name on that user's outgoing, incoming and group chat rows and logs
                    // how many rows changed.
                    int updated = db.update(EventsTable.eventsTable, contentValues, whereClause, null);
                    LogManager.logger.info(TAG + ":updateChatsCachedName " + updated + " updated");
                }
                cursor.close();
            }
        } catch (SQLException sqlException) {
            // Failures are only logged, so the caller cannot tell whether names were updated.
            LogManager.logException(TAG + " updating cached name failed ", sqlException);
        }
    }

    // moves messages of known groups to the group service ID
    private static int updateGroupMessagesServiceIds(@NonNull SQLiteDatabase db) {
        int result;
        // Any row whose UserId appears as a group_id in Groups_Table gets the EfringGroup service
        // id, unless it already has the EfringGroupManagment id.
        String sql = "UPDATE " + EventsTable.eventsTable + " SET ServiceId = " + TServiceId.EfringGroup.toByte() +
                " WHERE UserId IN ( SELECT group_id from Groups_Table) AND ServiceId != " + TServiceId.EfringGroupManagment.toByte();
        try {
            db.execSQL(sql);
            result = MigrationResult.SUCCESS;
        } catch (SQLException e) {
            LogManager.logger.error(TAG + ":updateGrupMEssagesServiceIds: " + e.getLocalizedMessage());
            result = MigrationResult.FAILED;
        }
        return result;
    }


    /**
     * Result codes of the migration steps
     */
    public static final class MigrationResult {
        //the step completed
        public static final int SUCCESS = 1;
        //nothing was copied
        public static final int EMPTY = 2;
        //only part of the data was copied
        public static final int PARTIAL = 3;
        /**
         * Not treated as a failure by isFailure.
         */
        public static final int SKIPPED = 4;
        //the step failed
        public static final int FAILED = 5;

        private static final int[] ALL = new int[]{SUCCESS, EMPTY, PARTIAL, SKIPPED, FAILED};

        protected MigrationResult() { }
    }

}
