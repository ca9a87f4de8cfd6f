/*
 * Row object contract: takes its row id, tracks a RecordState, names its DbTable and converts
 * itself to ContentValues.
 */
package com.talsatix.db;

import android.content.ContentValues;

public abstract interface DbRecord
{
  public abstract void setId(long rowId);
  
  public abstract void setState(RecordState state);
  
  public abstract RecordState getState();
  
  public abstract DbTable getTable();
  
  public abstract ContentValues toContentValues();
}
