/*
 * Base for database row objects that track a row id and a lifecycle state, and write themselves
 * back through the table returned by getTable(). A record starts as New with row id -99. update()
 * needs the state Modified and delete3() needs any state but New. Each expects exactly one
 * affected row, after which the state moves to Normal or Invalid.
 */
package com.talsatix.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.log.LogManager;

import java.util.ArrayList;

public abstract class BaseRecord implements DbRecord {
    @NonNull
    private ArrayList<Object> listeners = new ArrayList<>();
    private RecordState state = RecordState.New;
    /**
     * Placeholder id, kept until setId stores the id assigned when the row is inserted.
     */
    private long rowId = -99L;

    public final long getRowId() {
        return rowId;
    }

    @Override
    public final void setId(long rowId) {
        this.rowId = rowId;

    }

    @Override
    public final RecordState getState() {
        return state;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int, and the state's hash is then added on top; with rowId 5
        // the running result is 31 * (31 + 5) = 1116.
        result = prime * result + (int) (rowId ^ (rowId >>> 32));
        result = prime * result + ((state == null) ? 0 : state.hashCode());
        return result;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof BaseRecord))
            return false;
        BaseRecord other = (BaseRecord) obj;
        // Equality uses the same two fields as hashCode, so equal records hash alike.
        if (rowId != other.rowId)
            return false;
        if (state != other.state)
            return false;
        return true;
    }

    @Override
    public void setState(RecordState state) {
        this.state = state;
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i);
        }
    }

    public final void update() throws Exception {
        if (state != RecordState.Modified)
            throw new Exception("Cant insert a row which state is not Modified(State=" + state +
                    ")");
        DbTable table = getTable();
        SQLiteDatabase db = table.getDatabase();
        try {
            // The where clause compares the column named by the table's getCreateStatement() with
            // this record's row id. Any count other than one is turned into an SQLException, which
            // is logged and rethrown, and the state stays Modified.
            int effectsRowCount = db.update(table.getTableName(), this.toContentValues(), table.getCreateStatement() + " = " + rowId, null);
            if (effectsRowCount != 1)
                throw new SQLException("Update row failed. Number of rows updated" + effectsRowCount);
            setState(RecordState.Normal);
        } catch (SQLException e) {
            LogManager.logException("Error updating row to DB(Table=" + table.getTableName() + ")", e);
            throw e;
        }
    }

    public void delete3() throws Exception {
        if (state == RecordState.New)
            throw new Exception("A new row cannot be deleted.");
        DbTable table = getTable();
        // Unlike update, a wrong delete count is thrown without logging, and the state becomes
        // Invalid only after exactly one row is removed.
        int result = table.deleteById(table.getCreateStatement() + " = " + rowId);
        if (result != 1)
            throw new SQLException("Delete row failed. Number of rows deleted" + result);
        setState(RecordState.Invalid);
    }

}
