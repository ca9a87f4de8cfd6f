/*
 * Reads cached contact profiles from the older Contacts_Table, which stores mood, country, version
 * and avatar pixels as raw BLOBs. loadContact selects the rows for a record's service and user
 * name. It applies each row through populateContact inside a beginBatch/endBatch pair and marks
 * the record Normal. populateContact rebuilds fixed-size bitmaps from the stored pixel buffers and
 * hands them to the record together with country and version.
 */
package com.talsatix.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.talsatix.UserProfileRecord;
import com.talsatix.log.LogManager;

import java.nio.ByteBuffer;

/**
 * Helper class for contacts database
 * 
 *
 */
@Deprecated
public class LegacyContactsTable extends BaseTable
{
	public LegacyContactsTable(DatabaseHelper databaseHelper)
	{
		super(databaseHelper);
	}
	
	// ++ Table interface.
	@Override
	public String getTableName()
	{
		return "Contacts_Table";
	}
	
	@Override
	protected String getTableColumns()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("Service INTEGER, ");
		builder.append("UserId TEXT, ");
		builder.append("Nickname TEXT, ");
		builder.append("Mood TEXT, ");
		builder.append("Country TEXT, ");
		builder.append("LImage BLOB, ");
		builder.append("SImage BLOB, ");
		builder.append("LImageFormat TEXT, ");
		builder.append("SImageFormat TEXT, ");
		builder.append("Version INTEGER, ");
		builder.append("PhoneNumber TEXT ");
		
		return builder.toString();
	}
	// -- end
	
	public final boolean loadContact(@NonNull UserProfileRecord contactRecord)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		long start = System.currentTimeMillis();
		Cursor cur = null;
		boolean wasContactFound = false;
		try
		{
			// COLLATE NOCASE makes the UserId comparison case-insensitive, so ABC and abc match
			// the same row. The service is compared as its byte value written as text.
			String whereClause = "Service = ? AND UserId = ? COLLATE NOCASE";
			String [] whereArgs = new String[] {String.valueOf(contactRecord.getUserId().getServiceId().toByte()),
					contactRecord.getUserId().getName()};
			cur =  db.query(getTableName(), null, whereClause, whereArgs, null, null, null);
			
			if (cur.moveToFirst())
			{
				wasContactFound = true;
				do
				{
					// endBatch sits in finally, so a failure in populateContact still closes the
					// batch before the outer catch logs it.
					contactRecord.beginBatch();
					try
					{
						populateContact(contactRecord, cur);

						contactRecord.setState(RecordState.Normal);
					}
					finally
					{
						contactRecord.endBatch();
					}
				} while (cur.moveToNext() == true);
			}
        }
		catch(Exception e)
		{
			LogManager.logger.error("Error while reading contact from DB = " + contactRecord.toString() + " Exception=" + e.toString());
			e.printStackTrace();
        }
		finally 
		{
			if (cur != null)
			{
				cur.close();
				cur = null;
			}

			long stop = System.currentTimeMillis();
			long diff = stop - start;
			// A load that takes over 2000 ms of wall-clock time is logged as a warning; the result
			// is not affected.
			if (diff > 2000)
			{
				LogManager.logger.warn("loadContactFromCache took " + diff + " ms.");
			}
		}
		
		return wasContactFound;
	}

	protected void populateContact(@NonNull UserProfileRecord contactRecord, @NonNull Cursor cur)
	{		
		int columnIndex = cur.getColumnIndex("Mood");
		// Mood is copied only when the record has none yet, so a mood already on the record is
		// kept.
		if(contactRecord.getMood() == null)
		{
			String mood = cur.getString(columnIndex);
			contactRecord.setMood(mood);
		}
			
		int versionAfter = cur.getInt(cur.getColumnIndex("Version"));
		String countryAfter = cur.getString(cur.getColumnIndex("Country"));
		
		//++ read avatar large
		Bitmap largeImage = null;
		byte[] largeImageBuffer = cur.getBlob(cur.getColumnIndex("LImage"));
		if (largeImageBuffer != null && largeImageBuffer.length > 0)
		{
			Bitmap.Config format = Bitmap.Config.RGB_565;
			final String formatName = cur.getString(cur.getColumnIndex("LImageFormat"));
			if (formatName != null && formatName.length() > 0)
			{
				// An unknown format name makes valueOf throw IllegalArgumentException, which ends
				// the load through loadContact's catch.
				format = Bitmap.Config.valueOf(formatName);
			}
			largeImage = Bitmap.createBitmap(80, 80, format);
			if (largeImage != null)
			{
				// The buffer must hold the whole bitmap. At 80 by 80, RGB_565 at 2 bytes per pixel
				// needs 12800 bytes and ARGB_8888 needs 25600. copyPixelsFromBuffer throws when
				// the buffer is shorter.
				largeImage.copyPixelsFromBuffer(ByteBuffer.wrap(largeImageBuffer));
			}
			else
			{
				LogManager.logger.error("Error while loading largeg image from DB.(Decoding failed)");
			}
		}
		//-- end read avatar large
		
		//++ read avatar scaled
		Bitmap scaledImage = null;
		byte[] scaledBuffer = cur.getBlob(cur.getColumnIndex("SImage"));
		if (scaledBuffer != null && scaledBuffer.length > 0)
		{
			Bitmap.Config format = Bitmap.Config.RGB_565;
			final String formatName = cur.getString(cur.getColumnIndex("SImageFormat"));
			if (formatName != null && formatName.length() > 0)
			{
				format = Bitmap.Config.valueOf(formatName);
			}
			// The scaled avatar is 50 by 50, so in RGB_565 its buffer needs 5000 bytes.
			scaledImage = Bitmap.createBitmap(50, 50, format);
			if(scaledImage != null)
			{
				scaledImage.copyPixelsFromBuffer(ByteBuffer.wrap(scaledBuffer));
			}
			else
			{
				LogManager.logger.error("Error while loading small image from DB.(Decoding failed)");
			}
		}
		//-- end read avatar scaled
							
		if (scaledImage != null && largeImage != null)
		{
			contactRecord.updateAvatar(largeImage, scaledImage, countryAfter, versionAfter);
		}
		else
		{
			if (scaledImage != null)
			{
				contactRecord.setScaledAvatar(scaledImage, countryAfter, versionAfter);
			}
			else
			{
				// With no scaled image, the large one is passed as the scaled avatar; when neither
				// column had data, this passes null.
				contactRecord.setScaledAvatar(largeImage, countryAfter, versionAfter);
			}
		}
			
		long contactId = cur.getLong(cur.getColumnIndex("_id"));
		contactRecord.setId(contactId);		
	}
}
