/*
 * Defines SelfTable, a LegacyContactsTable variant whose columns add ShortVersion, EmailAddress
 * and SearchAddressBook to the inherited contact columns; populateContact defers entirely to the
 * parent, so the added columns are not read into the record here.
 */
package com.talsatix.db;

import android.database.Cursor;
import android.support.annotation.NonNull;

import com.talsatix.UserProfileRecord;

public final class SelfTable
  extends LegacyContactsTable
{
  public SelfTable(DatabaseHelper databaseHelper)
  {
    super(databaseHelper);
  }
  
  @Override
  @NonNull
  protected final String getTableColumns()
  {
    return super.getTableColumns() + " , ShortVersion INTEGER, EmailAddress TEXT, SearchAddressBook INTEGER ";
  }
  
  @Override
  protected final void populateContact(UserProfileRecord record, Cursor cursor)
  {
    super.populateContact(record, cursor);
  }
  
  @Override
  @NonNull
  public final String getTableName()
  {
    return "SelfTable";
  }
}
