/*
 * Defines Invitation_Prompts_Table, whose rows hold a phone number and an integer Prompts value;
 * every other behaviour is inherited from BaseTable.
 */
package com.talsatix.db;

import android.support.annotation.NonNull;

public final class InvitationPromptsTable
  extends BaseTable
{
  public InvitationPromptsTable(DatabaseHelper databaseHelper)
  {
    super(databaseHelper);
  }
  
  @Override
  @NonNull
  public final String getTableName()
  {
    return "Invitation_Prompts_Table";
  }
  
  @Override
  @NonNull
  protected final String getTableColumns()
  {
    return "PhoneNumber TEXT, Prompts INTEGER ";
  }
}
