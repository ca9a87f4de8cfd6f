package com.talsatix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.dto.DidDTO;
import com.talsatix.log.LogManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Provides APIs for Did_Table table
 */
public final class DidTable extends BaseTable
{
    public DidTable(DatabaseHelper dbHelper) {
        super(dbHelper);
    }

    @NonNull
    @Override
    public final String getTableName() {
        return "Did_Table";
    }

    @NonNull
    @Override
    protected final String getTableColumns() {
        // did is UNIQUE, so a second row with the same did is rejected by SQLite. This is what
        // lets syncDids try update first and insert only when no row matched.
        return "userId TEXT, did TEXT UNIQUE, color TEXT, label TEXT, isDefault INTEGER DEFAULT 0, data_1 TEXT, data_2 TEXT, data_3 TEXT, data_4 TEXT";
    }

    /**
     * Insert phone number record into the database
     *
     * @param did - Phone number information record
     * @return true if phone number insertion was successful;
     * otherwise false
     */
    private boolean addDid(@Nullable final DidDTO did) {

        // check that did is valid did record
        if (null == did || null == did.did) {
            LogManager.warning("DidTable.addDid " +
                          "cannot add DidDTO object to the database with empty did value");
            return false;
        }

        final SQLiteDatabase db = getDatabase();
        // Map the did object on a new row inside the table
        long dbRawId;
        try
        {
            // Insert did into a new row
            final ContentValues contentValues = did.toContentValues();
            dbRawId = db.insert(getTableName(), null, contentValues);

            // id is written even when the insert failed, so it can hold -1 afterwards.
            did.id = dbRawId;
        }
        catch (SQLException se)
        {
            LogManager.warning("DidTable:addDid SQLException " + se);
            return false;
        }

        LogManager.debug("DidTable.addDid() did.did = " + did.did + " dbRawId = " + dbRawId);
        // SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure such as a
        // duplicate did, so that case also ends up as false here.
        return dbRawId != -1L;
    }

    /**
     * Updates did that already stored into the database
     *
     * @param didDTO - object that provides details to be updated
     * @return true on success; otherwise false
     */
    private boolean updateDid(@Nullable final DidDTO didDTO) {
        if (null == didDTO || didDTO.did == null) {
            LogManager.warning("DidTable.updateDid " +
                          "update DidDTO object by empty did value");
            return false;
        }

        final SQLiteDatabase db = getDatabase();
        int rowsAffected = 0;
        try
        {
            ContentValues contentValues = didDTO.toContentValues();
            String where = "did=?";
            // Rows are matched on did alone. Because did is UNIQUE, at most one row changes, and
            // every column in contentValues overwrites that row.
            rowsAffected = db.update(getTableName(), contentValues, where, new String[]{didDTO.did});
        }
        catch (SQLException e)
        {
            LogManager.warning("DidTable:updateDid SQLException " + e);
            return false;
        }

        LogManager.debug("DidTable.updateDid() did.did = " + didDTO.did +
                      " rows affected " + rowsAffected);
        // Zero rows means no stored row has this did. syncDids reads that as the cue to insert.
        return rowsAffected > 0;
    }

    /**
     * Synchronizes the table with the given DIDs: each DID is updated or added,
     * all DIDs that are not in the list are removed.
     *
     * @param dids the DIDs to keep
     */
    public final void syncDids(@NonNull ArrayList<DidDTO> dids){
        LogManager.debug("DidTable.syncDids() dids.size : " + dids.size());

        StringBuilder whereClause = new StringBuilder();
        StringBuilder placeholders = new StringBuilder();
        ArrayList<String> whereArgs = new ArrayList<>();
        for (DidDTO didDTO : dids) {
            // In case of failure (for example try to update non-existing did) try to add a new did
            if (!updateDid(didDTO)) {
                addDid(didDTO);
            }

            if (whereClause.length() > 0)
                whereClause.append(",");
            // whereClause only feeds the log line below. The delete uses placeholders and
            // whereArgs.
            whereClause.append(didDTO.did);

            // Each did is bound as an argument; a missing did is left out of the list
            // A null did is rejected by both updateDid and addDid, so that entry stores nothing.
            if (didDTO.did != null) {
                if (placeholders.length() > 0)
                    placeholders.append(",");
                placeholders.append("?");
                whereArgs.add(didDTO.did);
            }
        }

        // remove all deprecated dids that are not on the server.
        LogManager.debug("DidTable.syncDids() remove all deprecated dids that are not on the server. Remove ALL EXCEPT  : " + whereClause);
        // For dids "a" and "b" this runs "did NOT IN (?,?)" with args ["a","b"]. An empty list
        // gives "did NOT IN ()". SQLite accepts that and it matches every row, so the table is
        // emptied.
        deleteDids("did NOT IN (" + placeholders.toString() + ")", whereArgs.toArray(new String[0]));
    }

    /**
     * Delete all DIDs by specified condition.
     * @param selection where clause
     * @param selectionArgs arguments bound to the where clause
     * @return true if rows were deleted; otherwise false
     */
    private boolean deleteDids(String selection, String[] selectionArgs){
        final SQLiteDatabase db = getDatabase();
        int rowsAffected = 0;
        try
        {
            rowsAffected = db.delete(getTableName(), selection, selectionArgs);
        }
        catch (SQLException e)
        {
            LogManager.warning("DidTable:deleteAllDids SQLException " + e);
            return false;
        }

        LogManager.debug("DidTable.deleteDids() " +
                      "whereClause : " + selection + " " +
                      "rowsAffected : " + rowsAffected);

        // False also covers a delete that matched no rows, not only an SQLException.
        return rowsAffected > 0;
    }

    /**
     * Delete all DIDs
     *
     * @return true on success; otherwise false (error)
     */
    public final boolean deleteAllDids(){

        final SQLiteDatabase db = getDatabase();
        int rowsAffected = 0;
        try {
            rowsAffected = db.delete(getTableName(), null, null);
        } catch (SQLException e) {
            LogManager.warning("DidTable:deleteAllDids SQLException " + e);
            return false;
        }

        LogManager.debug("DidTable.deleteAllDids rowsAffected : " + rowsAffected);
        // An empty table deletes zero rows and also yields false, so false does not by itself mean
        // an error.
        return rowsAffected > 0;
    }

    @NonNull
    public final ArrayList<DidDTO> getDids(){

        ArrayList<DidDTO> didArrayList = new ArrayList<>();
        String whereClause = null;
        String[] whereArgs = null;
        String limit = null;

        Cursor cursor = null;
        try
        {
            cursor = query(getTableName(),
                            null,
                            whereClause,
                            whereArgs,
                            limit);
            if (null == cursor)
            {
                LogManager.debug("DidTable.getDids() whereClause : " + whereClause + " empty result");
                return didArrayList;
            }

            while (cursor.moveToNext())
            {
                DidDTO did = new DidDTO(cursor);
                didArrayList.add(did);
            }

        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        LogManager.debug("DidTable.getDids() whereClause : " + whereClause + " didArrayList size " + didArrayList.size());
        return didArrayList;
    }

    /**
     * Fetch DID records and put them into a <b>hashmap</b> keyed by the DID string
     *
     * @return             hash table that assigns DidDTO objects to DID string
     */
    @NonNull
    public final HashMap<String, DidDTO> getDidMap() {

        HashMap<String, DidDTO> resultMap = new HashMap<>();
        Cursor cursor = null;

        try
        {
            cursor = query(getTableName(),
                    null,
                    null,
                    null,
                    null);
            if (null == cursor)
            {
                LogManager.debug("DidTable.getDidMap() empty result");
                return resultMap;
            }

            while (cursor.moveToNext())
            {
                DidDTO didDTO = new DidDTO(cursor);
                // The schema makes did UNIQUE, so non-null keys each come from one row. SQLite
                // lets several rows hold a NULL did; those collapse under the null key, and the
                // last one read wins.
                resultMap.put(didDTO.did, didDTO);
            }
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        LogManager.debug("DidTable.getDidMap() resultMap size " + resultMap.size());
        return resultMap;
    }

    /**
     * Obtain the user's default DID (the first record of the table)
     *
     * @return DIDDTO object on success; otherwise null (error case)
     */
    @Nullable
    public final DidDTO getUserDefaultDid() {
        DidDTO r = null;

        String tables = getTableName();
        String[] sqlSelect = null;
        String sqlWhere = null;
        String[] sqlWhereParams = null;
        // The isDefault column is not consulted. With LIMIT 1 and no ordering, the row returned is
        // simply the first one SQLite yields.
        String sqlLimit = "1";

        Cursor cursor = null;
        try
        {
            cursor = query(tables, sqlSelect, sqlWhere, sqlWhereParams, sqlLimit);

            if (cursor == null)
            {
                LogManager.debug("DidTable.getUserDefaultDid() emty cursor");
                // Both a null cursor and an empty table lead to a null result. In the empty case
                // moveToFirst is false and r stays null.
                return null;
            } else if(cursor.moveToFirst()){
                r = new DidDTO(cursor);
            }
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        LogManager.debug("DidTable.getUserDefaultDid() returns did " + ((r != null) ? r.did : "null"));
        return r;
    }
}
