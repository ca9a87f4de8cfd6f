/*
 * Reads and deletes a per-user contacts draft, stored as text in the contacts_prefs table and
 * keyed by the user's name. The schema makes user_id unique with ON CONFLICT REPLACE, so writing a
 * row for an existing user replaces the old row and each user has at most one draft row. getDraft
 * and clearDraft both assert they are off the main thread, and they log database errors instead of
 * throwing.
 */
package com.talsatix.db;

import android.database.Cursor;
import android.database.SQLException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.UserId;
import com.talsatix.log.LogManager;
import com.talsatix.ui.SystemUtils;

/**
 * Contacts draft helper that directly interacts with SQLite
 * 
 */
public final class ContactsPrefsTable extends BaseTable
{
	/**
	 * Column name read by getDraft; it must match the draft column declared in getTableColumns.
	 */
	private static final String DBKEY_DRAFT = "draft";
	
	public ContactsPrefsTable(DatabaseHelper dbh)
	{
		super(dbh);

		LogManager.logger.debug("ContactsPrefsTable:create: ");
		
		try
		{
			// Opens the database at construction. An SQLException is only logged, so the object is
			// still built even when the database cannot be opened.
			getDatabase();
		}
		catch(SQLException ex)
		{
			LogManager.logger.warn("ContactsPrefsTable:create:  " + ex.getLocalizedMessage());
		}
	}
	
	@Nullable
	public final String getDraft(@NonNull UserId userId)
	{
		SystemUtils.assertNotMainThread("ContactsPrefsTable:queryDraft: ");
		LogManager.logger.debug("ContactsPrefsTable:queryDraft: uuid: " + userId.getName());
		
		String draft = null;
		
		Cursor cursor = null;
		
		try
		{
			final String[] columns = null;
			final String where = "user_id=?";
			final String[] whereArgs = new String[] { userId.getName() };
			final String groupBy = null;
			
			cursor = query(
					getTableName(),
					columns,
					where,
					whereArgs,
					groupBy);

			// A null or empty cursor leaves draft null. Because user_id is unique there is at most
			// one row, so the first row is the user's draft.
			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				draft = cursor.getString(cursor.getColumnIndex(ContactsPrefsTable.DBKEY_DRAFT));
			}
		}
		catch (Exception ex)
		{
			LogManager.logger.error("ContactsPrefsTable:queryDraft:  " + ex.getLocalizedMessage());
		}

		// Closing after the catch releases the cursor both when the read succeeds and when it
		// throws.
		if (cursor != null)
		{
			cursor.close();
		}
		
		return draft;
	}

	public final void clearDraft(@NonNull UserId userId)
	{
		SystemUtils.assertNotMainThread("ContactsPrefsTable:clearDraft: ");
		LogManager.logger.debug("ContactsPrefsTable:clearDraft: uuid: " + userId.getName());
		
		try
		{
			final String where = "user_id=?";
			final String[] whereArgs = new String[] { userId.getName() };
			
			getDatabase().delete(
					getTableName(),
					where,
					whereArgs);
		}
		catch (Exception ex)
		{
			LogManager.logger.error("ContactsPrefsTable:clearDraft:  " + ex.getLocalizedMessage());
		}
	}
	
	@Override
	@NonNull
	public final String getTableName()
	{
		return "contacts_prefs";
	}
	
	@Override
	@NonNull
	protected final String getTableColumns()
	{
		final StringBuilder builder = new StringBuilder()
				.append("user_id TEXT, ")
				.append("draft TEXT, ")
				.append("data_1 TEXT, ")
				.append("data_2 TEXT, ")
				.append("data_3 TEXT, ")
				.append("data_4 TEXT, ")
				.append("UNIQUE (")
				.append("user_id) ON CONFLICT REPLACE");
		
		return new String(builder);
	}
}
