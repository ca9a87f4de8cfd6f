/*
 * Queries Contacts_Table_v1 for a user's image id, a user's display name, and the list of blocked
 * contacts. The single-value lookups filter on UserId plus an IS NOT NULL condition on the wanted
 * column, read the first matching row, and return null when nothing matches. Blocked contacts are
 * rebuilt into GsmContact objects through ContactFactory, from the stored user name and service
 * byte.
 */
package com.talsatix.db;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.ContactFactory;
import com.talsatix.GsmContact;
import com.talsatix.TServiceId;
import com.talsatix.UserId;

/**
 * Helper class for contacts database
 * 
 * 
 */
public final class ContactsTable extends BaseTable
{
	public ContactsTable(DatabaseHelper databaseHelper)
	{
		super(databaseHelper);
	}

	@Nullable
	public final String getImageId(@NonNull UserId userId)
	{
		final String[] projection = null;
		final String selection = "UserId = ? AND COL_IMAGE_ID IS NOT NULL";
		final String[] selectionArgs = new String[] {userId.getName()};
		final String groupBy = null;

		// query may return null; both a null cursor and an empty one fall through to the final
		// return of null.
		Cursor cursor = query(TABLE_NAME, projection, selection, selectionArgs, groupBy);
		if (cursor != null && cursor.getCount() > 0)
		{
			// A fresh cursor sits before the first row, so one moveToNext lands on the first
			// match.
			cursor.moveToNext();
			int imageIdColumn = cursor.getColumnIndex("COL_IMAGE_ID");
			String imageId;
			// A failed column read is turned into a null result after the cursor is closed.
			try
			{
				imageId = cursor.getString(imageIdColumn);
			}
			catch(Exception e)
			{
				cursor.close();
				return null;
			}
			cursor.close();

			return imageId;
		}

		if (cursor != null)
		{
			cursor.close();
		}

		return null;
	}

	@Nullable
	public final String getDisplayName(@NonNull UserId userId)
	{
		final String[] projection = null;
		final String selection = "UserId = ? AND COL_DISPLAY_NAME IS NOT NULL";
		final String[] selectionArgs = new String[] {userId.getName()};
		final String groupBy = null;

		Cursor cursor = query(TABLE_NAME, projection, selection, selectionArgs, groupBy);
		if (cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToNext();
			int displayNameColumn = cursor.getColumnIndex("COL_DISPLAY_NAME");
			// Unlike getImageId, a failure reading this column is not caught here and reaches the
			// caller.
			String displayName = cursor.getString(displayNameColumn);
			cursor.close();
			return displayName;
		}

		if (cursor != null)
		{
			cursor.close();
		}

		return null;
	}

	@Nullable
	public final GsmContact[] getBlockedContacts()
	{
		final String[] projection = null;
		final String selection = "COL_IS_BLOCKED = 1";
		final String[] selectionArgs = null;
		final String groupBy = null;

		Cursor cursor = query(TABLE_NAME, projection, selection, selectionArgs, groupBy);
		if (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				// The array is sized from the row count and filled in cursor order. For three
				// blocked rows, i runs 0, 1, 2 and every slot is set.
				GsmContact[] contacts = new GsmContact[cursor.getCount()];
				int i = 0;
				int userIdColumn = cursor.getColumnIndex("UserId");
				int serviceColumn = cursor.getColumnIndex("Service");
				while(cursor.moveToNext())
				{
					String userId = cursor.getString(userIdColumn);
					// Service is stored as an INTEGER and narrowed to a byte before
					// TServiceId.fromByte.
					TServiceId serviceId = TServiceId.fromByte((byte) cursor.getInt(serviceColumn));
					contacts[i++] = ContactFactory.resolveContact(new UserId(userId, serviceId), null);
				}
				cursor.close();

				return contacts;
			}

			cursor.close();
		}

		// A null cursor, or one with no blocked rows, yields null rather than an empty array.
		return null;
	}

	private static final String TABLE_NAME = "Contacts_Table_v1";

	// ++ Table interface.
	@Override
	@NonNull
	public final String getTableName()
	{
		return TABLE_NAME;
	}

	@Override
	@NonNull
	protected final String getTableColumns()
	{
		String tableColumns = "Service INTEGER,"
				+ " COL_IS_BLOCKED BOOLEAN,"
				+ " UserId TEXT,"
				+ " COL_IMAGE_ID TEXT,"
				+ "COL_DISPLAY_NAME TEXT,"
				+ "data_1 TEXT,"
				+ " data_2 TEXT,"
				+ " data_3 TEXT,"
				+ " data_4";
		return tableColumns;
	}
	// -- end
}
