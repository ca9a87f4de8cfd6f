/*
 * Base class for SQLite tables. Subclasses give the table name and column definitions, and this
 * class builds the CREATE TABLE, temporary-table and per-version ALTER statements, inserts
 * DbRecord objects, deletes rows and runs read queries through the DatabaseHelper passed in. An
 * insert requires a record in state New, and on success it stores the new row id in the record and
 * marks it Normal. Read queries hold a read lock shared by every table and return the cursor
 * inside a CursorWrapper, or null when the query fails.
 */
package com.talsatix.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.util.TextUtils;

public abstract class BaseTable implements com.talsatix.db.DbTable {
    /**
     * Static, so one lock is shared by all table instances; the shown code takes only its read
     * side.
     */
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    // Queries waiting longer than this (in ms) are logged as slow
    private static final long SLOW_QUERY_TIME_MS = 30L;
    private DatabaseHelper dbHalper;


    public BaseTable(DatabaseHelper dbHalper){
        this.dbHalper = dbHalper;
    }

    /**
     * Column definitions placed after the _id column, as a comma-separated SQL fragment that does
     * not start with a comma.
     */
    protected abstract String getTableColumns();

    @Nullable
    protected String[] getUpgradeColumns(int oldVersion) {
        return null;
    }

    public long insert(@NonNull DbRecord record) throws SQLException, IllegalStateException {
        return insertRow(dbHalper.getWritableDatabase(),record);
    }

    public final long insertRow(@NonNull SQLiteDatabase db, @NonNull DbRecord record) throws SQLException, IllegalStateException  {
        if (record.getState() != RecordState.New)
            throw new IllegalStateException("Cant insert a row which state is not new(State=" + record.getState() + ")");
        try {
            long id = db.insertOrThrow(this.getTableName(), null, record.toContentValues());
            if (id < 0) {
                throw new SQLException("Insert row failed. Return value is" + id);
            }
            // The id and state are set only after a successful insert, so a failed record stays
            // New and can be passed to insert again.
            record.setId(id);
            record.setState(RecordState.Normal);
            LogManager.logger.info("BaseTable:insert Row inserted. Id=" + id);
            return id;
        } catch (SQLException e) {
            LogManager.logException("Error inserting row to DB(Table=" + this.getTableName() + ")", e);
            throw e;
        }
    }

    @Override
    public final void saveItems(@Nullable List<DbRecord> items) throws Exception {

        SQLiteDatabase db = dbHalper.getWritableDatabase();
        // All inserts run inside one transaction. If any insert throws, setTransactionSuccessful
        // is skipped, endTransaction rolls the transaction back, and the exception propagates to
        // the caller.
        db.beginTransaction();
        try {
            for (DbRecord record : items) {
                insert(record);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    @NonNull
    public final String getKeyColumn() {
        String stmt = "DROP TABLE IF EXISTS " + getTableName() + " ;";
        return stmt;
    }

    public final SQLiteDatabase getReadableDatabase() {
        return dbHalper.getReadableDatabase();
    }
    @Override
    public final SQLiteDatabase getDatabase() {
        return dbHalper.getWritableDatabase();
    }

    @Override
    @NonNull
    public final String getCreateStatement() {
        return "_id";
    }



    @Override
    public String getSchema() {
        // The _id INTEGER PRIMARY KEY AUTOINCREMENT column comes first and is followed by a comma,
        // so getTableColumns() must begin with a column name.
        String stmt = "CREATE TABLE " + getTableName() + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT," + getTableColumns() + " ); ";
        LogManager.logger.info("Creating table: " + stmt);
        return stmt;
    }

    @Override
    @Nullable
    public final Vector<String> getColumnValues(int oldVersion) {

        // Returns null when the subclass needs no upgrade; otherwise it builds one ALTER statement
        // per fragment, in the subclass's order.
        String[] fields = this.getUpgradeColumns(oldVersion);
        if (fields == null) {
            LogManager.logger.info("getUpgradeAlterStatement no need to upgrade table: " + this.getTableName());
            return null;
        }


        Vector<String> columnVector = new Vector<String>();


        for (String field: fields ) {
            String stmt = "ALTER " + " TABLE " + this.getTableName()  + field + " ; ";
            LogManager.logger.info("getUpgradeAlterStatement upgrade table table: " + field);
            columnVector.add(stmt);
        }



        return columnVector;
    }

    @Override
    public final boolean isReady() {
        // Looks for this table's name in sqlite_master. A cursor with at least one row yields
        // false, and an empty or null cursor yields true.
        String selectQuery = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + this.getTableName() + "'";
        Cursor c = this.rawQuery(selectQuery);
        if (c != null) {
            if (c.getCount() > 0) {
                c.close();
                return false;
            }
            c.close();
        }
        return true;
    }


    @Override
    public final int deleteWhere(@NonNull SQLiteDatabase db, String where) {
        return delete2(db, where, null);
    }

    @Override
    public int deleteById(String where) {
        return delete2(dbHalper.getWritableDatabase(), where, null);
    }

    /**
     * Shared by deleteWhere and deleteById. Per SQLiteDatabase.delete, a null where removes every
     * row, and SQL errors are logged and then rethrown.
     */
    public final int delete2(SQLiteDatabase db, String where, String[] selectionArgs) {
        try {
            int rowsDeleted = db.delete(this.getTableName(), where, selectionArgs);
            LogManager.logger.debug("BaseTable:delete " + this.getTableName() + " " + rowsDeleted + " rows deleted. ");
            return rowsDeleted;
        } catch (SQLException e) {
            LogManager.logException("Error deleting from Table " + this.getTableName() + " Where= " + where, e);
            throw e;
        }
    }


    @NonNull
    public final String getTempCreateTableSql() {
        // Declares _id as a plain INTEGER rather than a primary key, with the same other columns,
        // under the name getTempTableName() returns.
        String stmt = "CREATE TABLE " + getTableName() + "_tmp ( _id INTEGER," + getTableColumns() + " ); ";
        LogManager.logger.info("Creating table: " + stmt);
        return stmt;
    }

    @NonNull
    public final String getTempTableName() {
        return getTableName() + "_tmp";
    }




    @Nullable
    protected final Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        // Passes a null limit, which queryWithOrder treats as no LIMIT clause.
        return queryWithOrder(table, columns, selection, selectionArgs, sortOrder, null);
    }

    @Nullable
    protected final Cursor queryWithOrder(String table, String[] columns, String selection, String[] selectionArgs, String sortOrder, String limit) {
        // The lock is held while the cursor is created and is released before the cursor is
        // returned, so the caller reads rows outside the lock.
        lock.readLock().lock();
        try {
            long time_start = Calendar.getInstance().getTimeInMillis();
            final SQLiteDatabase db = dbHalper.getReadableDatabase();

            try {
                Cursor cursor;
                // The end time is taken before db.query runs, so the logged delay covers only
                // obtaining the database.
                long time_end = Calendar.getInstance().getTimeInMillis();
                long delay = time_end - time_start;
                if (delay > SLOW_QUERY_TIME_MS) {
                    LogManager.logger.warn("BaseTable:query limit: time = " + SLOW_QUERY_TIME_MS + ", delay = " + delay);
                }
                if (TextUtils.isEmpty(limit)) {
                    cursor = db.query(table, columns, selection, selectionArgs, null, null, sortOrder);
                } else {
                    cursor = db.query(table, columns, selection, selectionArgs, null, null, sortOrder, limit);
                }

                return new CursorWrapper(cursor);
            } catch (SQLException e) {
                // On SQLException the table is passed to the application database's recreateTable
                // and null is returned, so callers must handle a null cursor.
                KandyApplication.getInstance().getDataBase().recreateTable(dbHalper.getWritableDatabase(), this.getTableName());
                LogManager.logger.error("BaseTable:query limit SQLException = " + e);
            } catch (Exception e) {
                LogManager.logger.error("BaseTable:query limit Exception " + e);
            }
        } finally {
            lock.readLock().unlock();
        }
        return null;
    }


    @Nullable
    protected final Cursor rawQuery(String sql) {
        lock.readLock().lock();
        try {
            long time_start = Calendar.getInstance().getTimeInMillis();
            final SQLiteDatabase db = dbHalper.getReadableDatabase();
            try {

                Cursor cursor = db.rawQuery(sql, null);
                // Here the delay spans both obtaining the database and running rawQuery.
                long time_end = Calendar.getInstance().getTimeInMillis();
                long delay = time_end - time_start;
                if (delay > SLOW_QUERY_TIME_MS) {
                    LogManager.logger.warn("BaseTable:rawQuery:  time = " + SLOW_QUERY_TIME_MS + "  delay " + delay);
                }
                return new CursorWrapper(cursor);
            } catch (SQLException e) {
                KandyApplication.getInstance().getDataBase().recreateTable(dbHalper.getWritableDatabase(), this.getTableName());
                LogManager.logger.error("BaseTable:rawQuery SQLException = " + e);
            } catch (Exception e) {
                LogManager.logger.error("BaseTable:query  Exception " + e);
            }
        } finally {
            lock.readLock().unlock();
        }
        return  null;
    }


}
