/*
 * Lifecycle state of a DbRecord; GroupsTable inserts participants only when their state is New.
 */
package com.talsatix.db;

public enum RecordState
{
  New,  Normal,  Modified,  Invalid;
}
