/*
 * Defines the Events_table SQLite table: its name, its columns, the columns added on upgrade, and
 * how rows are inserted and deleted. Inserts are synchronized and report a failed SQL insert as -1
 * instead of throwing. Deletion runs in one transaction. It first removes linked rows from
 * Event_Contacts_Table by event_id, then deletes the matching event rows.
 */
package com.talsatix.event;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.talsatix.KandyApplication;
import com.talsatix.db.BaseTable;
import com.talsatix.db.DbRecord;
import com.talsatix.log.LogManager;

/**
 * Table which contains all the events
 */
public final class EventTable extends BaseTable
{
	@Override
	@NonNull
	public final String getTableName()
	{
		return "Events_table";
	}

	
	@Override
	@NonNull
	protected final String[] getUpgradeColumns(int oldVersion)
	{
		// The same list of ADD COLUMN clauses is returned whatever oldVersion is.
		return new String[] {
				" ADD COLUMN group_type text",
				" ADD COLUMN sender_id text",
				" ADD COLUMN data_5 text",
				" ADD COLUMN data_6 text",
				" ADD COLUMN data_7 text",
				" ADD COLUMN data_8 text",
				};

	}

	@Override
	public final synchronized long insert(@NonNull final DbRecord record) throws SQLException, IllegalStateException
	{
		final SQLiteDatabase db = getDatabase();
		try
		{
			return super.insertRow(db, record);
		} catch (final SQLException e)
		{
			LogManager.logger.debug("FringEvent:insert Row inserted. failed");
			return -1;
		}
	}

	/**
	 * where is a raw SQL selection, used both to find the event ids and to delete the rows. A
	 * failure while clearing Event_Contacts_Table is only logged, and the event rows are still
	 * deleted. An SQLException from the main delete leaves the transaction unmarked, so
	 * endTransaction rolls back the linked deletions too and 0 is returned.
	 */
	@Override
	public final int deleteById(String where)
	{
		final SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		Cursor cursor = null;
		int res = 0;
		try
		{
			try
			{
				cursor = db.query("Events_table", null, where, null, null, null, null);
				int idx = cursor.getColumnIndex("_id");
				while (cursor.moveToNext())
				{
					// deleting all the records from EventContactsTable with the given EVENT_ID
					KandyApplication.getInstance().getDataBase().getTable("Event_Contacts_Table").deleteWhere(db, "event_id=" + cursor.getInt(idx));
				}

			} catch (Exception e)
			{
				LogManager.logger.e("FringEventTAble:delete failed to delete record from EventContactsTable where=" + where);
			}
			if (null != cursor)
				cursor.close();

			res = delete2(db, where, null);
			db.setTransactionSuccessful();
		} catch (final SQLException e)
		{
			LogManager.logException("Error deleting from Table Events_table Where= " + where, e);
		}
		db.endTransaction();
		return res;
	}

	@Override
	@NonNull
	protected final String getTableColumns()
	{
		// Declares the columns after the ones the base table adds. group_type through data_8 also
		// appear in getUpgradeColumns, so older tables gain them on upgrade.
		return "EventType INTEGER, UserId TEXT, ContactId LONG,CreationTime UNSIGNED BIG INT , IsNew"
				+ " SMALLINT , data_1 TEXT, data_2 TEXT, data_3 TEXT, data_4 TEXT, group_type TINYINT, sender_id"
				+ " TEXT, data_5 TEXT, data_6 TEXT, data_7 TEXT, data_8 TEXT, Extra TEXT ";
	}

	protected EventTable()
	{
		super(null);
	}
}
