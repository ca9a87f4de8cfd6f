/*
 * Table contract: exposes the table's name, key column, database, readiness and schema text,
 * deletes rows by a where clause, saves a batch of DbRecord items and returns column values for a
 * given old version number.
 */
package com.talsatix.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Vector;

public abstract interface DbTable
{
  public abstract String getTableName();
  
  public abstract String getKeyColumn();
  
  public abstract SQLiteDatabase getDatabase();
  
  public abstract boolean isReady();
  
  public abstract String getCreateStatement();
  
  public abstract String getSchema();
  
  public abstract int deleteWhere(SQLiteDatabase db, String where);
  
  public abstract int deleteById(String where);
  
  public abstract void saveItems(List<DbRecord> items)
    throws Exception;
  
  public abstract Vector<String> getColumnValues(int oldVersion);
}
