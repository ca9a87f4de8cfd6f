/*
 * Wraps another Cursor and hands Cursor calls straight to it, so position, column reads, observers
 * and closing all act on the single cursor given to the constructor. Results come back unchanged,
 * and the wrapper keeps no position or row data of its own.
 */
package com.talsatix.db;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

/** Cursor that forwards every call to the wrapped cursor. */
public final class CursorWrapper implements Cursor
{
	/**
	 * The wrapped cursor is set once in the constructor and not reassigned in this class. If it is
	 * null, each forwarding call throws NullPointerException.
	 */
	private Cursor cursor;

	public CursorWrapper(Cursor cursor)
	{
		this.cursor = cursor;
	}

	@Override
	public final int getCount()
	{
		return cursor.getCount();
	}

	@Override
	public final int getPosition()
	{
		return cursor.getPosition();
	}

	@Override
	public final boolean move(int offset)
	{
		// The offset is relative to the current position, as in the Cursor contract, and the
		// wrapped cursor decides whether the move is valid.
		return cursor.move(offset);
	}

	@Override
	public final boolean moveToPosition(int position)
	{
		return cursor.moveToPosition(position);
	}

	@Override
	public final boolean moveToFirst()
	{
		return cursor.moveToFirst();
	}

	@Override
	public final boolean moveToLast()
	{
		return cursor.moveToLast();
	}

	@Override
	public final boolean moveToNext()
	{
		return cursor.moveToNext();
	}

	@Override
	public final boolean moveToPrevious()
	{
		return cursor.moveToPrevious();
	}

	@Override
	public final boolean isFirst()
	{
		return cursor.isFirst();
	}

	@Override
	public final boolean isLast()
	{
		return cursor.isLast();
	}

	@Override
	public final boolean isBeforeFirst()
	{
		return cursor.isBeforeFirst();
	}

	@Override
	public final boolean isAfterLast()
	{
		return cursor.isAfterLast();
	}

	@Override
	public final int getColumnIndex(String columnName)
	{
		// Returns -1 for an unknown column, as the wrapped cursor does; getColumnIndexOrThrow
		// below throws IllegalArgumentException instead.
		return cursor.getColumnIndex(columnName);
	}

	@Override
	public final int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException
	{
		return cursor.getColumnIndexOrThrow(columnName);
	}

	@Override
	public final String getColumnName(int columnIndex)
	{
		return cursor.getColumnName(columnIndex);
	}

	@Override
	public final String[] getColumnNames()
	{
		return cursor.getColumnNames();
	}

	@Override
	public final int getColumnCount()
	{
		return cursor.getColumnCount();
	}

	@Override
	public final byte[] getBlob(int columnIndex)
	{
		return cursor.getBlob(columnIndex);
	}

	@Override
	public final String getString(int columnIndex)
	{
		return cursor.getString(columnIndex);
	}

	@Override
	public final void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer)
	{
		cursor.copyStringToBuffer(columnIndex, buffer);
	}

	@Override
	public final short getShort(int columnIndex)
	{
		return cursor.getShort(columnIndex);
	}

	@Override
	public final int getInt(int columnIndex)
	{
		return cursor.getInt(columnIndex);
	}

	@Override
	public final long getLong(int columnIndex)
	{
		return cursor.getLong(columnIndex);
	}

	@Override
	public final float getFloat(int columnIndex)
	{
		return cursor.getFloat(columnIndex);
	}

	@Override
	public final double getDouble(int columnIndex)
	{
		return cursor.getDouble(columnIndex);
	}

	@Override
	public final int getType(int columnIndex)
	{
		// The result is the wrapped cursor's type constant, such as Cursor.FIELD_TYPE_STRING or
		// Cursor.FIELD_TYPE_NULL.
		return cursor.getType(columnIndex);
	}

	@Override
	public final boolean isNull(int columnIndex)
	{
		return cursor.isNull(columnIndex);
	}

	@Override
	@Deprecated
	public final void deactivate()
	{
		// The deprecated deactivate and requery calls are passed through as well, so their effect
		// depends entirely on the wrapped cursor.
		cursor.deactivate();
	}

	@Override
	@Deprecated
	public final boolean requery()
	{
		return cursor.requery();
	}

	@Override
	public final void close()
	{
		// Closing the wrapper closes the wrapped cursor, which ends use of both. isClosed reports
		// the wrapped cursor's state.
		cursor.close();
	}

	@Override
	public final boolean isClosed()
	{
		return cursor.isClosed();
	}

	@Override
	public final void registerContentObserver(ContentObserver observer)
	{
		// Observers are attached to the wrapped cursor, so they receive its change notifications
		// rather than any from the wrapper.
		cursor.registerContentObserver(observer);
	}

	@Override
	public final void unregisterContentObserver(ContentObserver observer)
	{
		cursor.unregisterContentObserver(observer);
	}

	@Override
	public final void registerDataSetObserver(DataSetObserver observer)
	{
		cursor.registerDataSetObserver(observer);
	}

	@Override
	public final void unregisterDataSetObserver(DataSetObserver observer)
	{
		cursor.unregisterDataSetObserver(observer);
	}

	@Override
	public final void setNotificationUri(ContentResolver cr, Uri uri)
	{
		// The notification URI is set on the wrapped cursor, which is where getNotificationUri
		// reads it back.
		cursor.setNotificationUri(cr, uri);
	}

	@Override
	public final Uri getNotificationUri()
	{
		return cursor.getNotificationUri();
	}

	@Override
	public final boolean getWantsAllOnMoveCalls()
	{
		return cursor.getWantsAllOnMoveCalls();
	}

	@Override
	public final Bundle getExtras()
	{
		return cursor.getExtras();
	}

	@Override
	public final Bundle respond(Bundle extras)
	{
		// respond sends the request bundle to the wrapped cursor and returns its reply bundle
		// unchanged.
		return cursor.respond(extras);
	}

	@Override
	public final void setExtras(Bundle extras)
	{
		// Extras are not forwarded to the wrapped cursor.
	}
}
