package com.talsatix.db;

import android.database.Cursor;
import android.support.annotation.NonNull;

import com.talsatix.UserProfileRecord;

public final class SelfTable
  extends LegacyContactsTable
{
  public SelfTable(DatabaseHelper paramDatabaseHelper)
  {
    super(paramDatabaseHelper);
  }
  
  @Override
  @NonNull
  protected final String getTableColumns()
  {
    // The leading comma joins these three columns onto the inherited column list.
    return super.getTableColumns() + " , ShortVersion INTEGER, EmailAddress TEXT, SearchAddressBook INTEGER ";
  }
  
  @Override
  protected final void populateContact(UserProfileRecord paramUserProfileRecord, Cursor paramCursor)
  {
    // Only the inherited columns are filled here; the three added columns are not read.
    super.populateContact(paramUserProfileRecord, paramCursor);
  }
  
  @Override
  @NonNull
  public final String getTableName()
  {
    return "SelfTable";
  }
}
