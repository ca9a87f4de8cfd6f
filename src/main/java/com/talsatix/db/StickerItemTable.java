package com.talsatix.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.sticker.Sticker;
import com.talsatix.ui.SystemUtils;

import java.util.ArrayList;
import java.util.List;

import static com.talsatix.log.LogManager.logger;

/**
 * It is sticker item table abstraction class.
 */
public final class StickerItemTable extends BaseTable
{
    /**
     * Rows are matched by StickerId together with PackageId, and PackageId must already exist in
     * Sticker_Package_Table.
     */
    public StickerItemTable(DatabaseHelper databaseHelper)
    {
        super(databaseHelper);
    }

    @Override
    @NonNull
    public final String getTableName()
    {
        return "Sticker_Item_Table";
    }

    @Override
    @NonNull
    protected final String getTableColumns()
    {
        // data_1 holds the recency value that queryRecentlyUsedStickers filters and sorts on.
        return "StickerId TEXT NOT NULL, PackageId TEXT NOT NULL, ImageUUID TEXT NOT NULL, ImagePath TEXT, ImageSize INTEGER, data_1 TEXT, data_2 TEXT, data_3 TEXT, data_4 TEXT, FOREIGN KEY(PackageId) REFERENCES Sticker_Package_Table(PackageId)";
    }

    /**
     * Write to the data base list of stickers associated with certain package.
     *
     * @param stickerList list of stickers which should be inserted.
     * @throws SQLException in case of error, transaction will be rollback.
     */
    public final void insertStickers(@NonNull final List<Sticker> stickerList) throws SQLException
    {
        SystemUtils.assertNotMainThread("Sticker_Item_Table:insertStickers");

        // All stickers in the list are written together or not at all; the SQLException is
        // rethrown after the transaction ends, so the caller sees it.
        SQLiteDatabase transactionDb = getDatabase();
        transactionDb.beginTransaction();
        try
        {
            for (Sticker sticker : stickerList)
            {
                final long count = transactionDb.insertOrThrow(getTableName(), null, sticker.toContentValues());
                if (count < 0)
                {
                    final String errorMessage = "Insert row failed. Return value is=" + count + ", sticker=" + sticker;
                    throw new SQLException(errorMessage);
                }
            }
            transactionDb.setTransactionSuccessful();
            logger.info(getTableName() + ":insertStickers, finished successful");
        } catch (SQLException e)
        {
            logger.info(getTableName() + ":insertStickers, " + e.getMessage());
            throw e;
        } finally
        {
            transactionDb.endTransaction();
        }
    }

    /**
     * Reads stickers which are associated with certain package.
     *
     * @param packageId identifier of the package.
     * @return read stickers or empty list if none exists, or null if there was an error.
     */
    @Nullable
    public final List<Sticker> readPackageStickers(@NonNull final String packageId)
    {
        SystemUtils.assertNotMainThread("Sticker_Item_Table:readPackageStickers");

        List<Sticker> stickerList = null;

        Cursor cursor = queryPackageStickers(packageId);
        if (cursor != null)
        {
            try
            {
                // The cursor count only presizes the list.
                List<Sticker> readList = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext())
                {
                    Sticker sticker = Sticker.fromCursor(cursor);
                    readList.add(sticker);
                }

                // The cursor is closed once reading ends, whether or not every row was read.
                stickerList = readList;
            } catch (SQLException e)
            {
                logger.info(getTableName() + ":readPackageStickers: " + e.getMessage());
            } finally
            {
                cursor.close();
            }
        }

        return stickerList;
    }

    /**
     * Queries stickers which are associated with certain package.
     *
     * @param packageId identifier of the package.
     * @return sticker cursor or null if there was an error.
     */
    @Nullable
    public final Cursor queryPackageStickers(@NonNull final String packageId)
    {
        SystemUtils.assertNotMainThread("Sticker_Item_Table:queryPackageStickers");

        Cursor cursor = null;

        // The caller owns the returned cursor and must close it.
        SQLiteDatabase readableDb = getReadableDatabase();
        try
        {
            String requestCriteria = "PackageId =?";
            String[] requestArgs = new String[]{packageId};

            cursor = readableDb.query(getTableName(), null, requestCriteria, requestArgs, null, null, null);
        } catch (SQLException e)
        {
            logger.info(getTableName() + ":queryPackageStickers: " + e.getMessage());
        }

        return cursor;
    }

    /**
     * Updates stickers in data base.
     *
     * @param stickerList list of stickers which should be updated.
     */
    public final void updateStickers(@NonNull final List<Sticker> stickerList)
    {
        SystemUtils.assertNotMainThread("Sticker_Item_Table:update");

        SQLiteDatabase transactionDb = getDatabase();
        transactionDb.beginTransaction();

        try
        {
            for (Sticker sticker : stickerList)
            {
                String requestCriteria = "StickerId=? AND PackageId=?";

                String[] requestArgs = new String[]{sticker.getStickerId(), sticker.getPackageId()};

                int count = transactionDb.update(getTableName(), sticker.toContentValues(), requestCriteria, requestArgs);
                // Each sticker must match exactly one row; zero or several matches throw, and
                // every update in this call is rolled back.
                if (count != 1)
                {
                    final String errorMessage = "Update row failed. Return value is=" + count + ", sticker=" + sticker;
                    throw new SQLException(errorMessage);
                }
            }

            transactionDb.setTransactionSuccessful();
            logger.info(getTableName() + ":update, finished successful");
        } catch (SQLException e)
        {
            logger.info(getTableName() + ":update, " + e.getMessage());
            throw e;
        } finally
        {
            transactionDb.endTransaction();
        }
    }

    /**
     * Queries recently used stickers.
     *
     * @param limit maximum requested stickers number.
     * @return sticker cursor or null if there was an error.
     */
    @Nullable
    public final Cursor queryRecentlyUsedStickers(final int limit)
    {
        SystemUtils.assertNotMainThread("Sticker_Item_Table:queryRecentlyUsedStickers");

        Cursor cursor = null;

        SQLiteDatabase readableDb = getReadableDatabase();
        try
        {
            // Only stickers with data_1 above 0 are returned, newest first, at most limit rows; a
            // limit of 0 gives an empty cursor.
            String requestCriteria = "data_1 IS NOT NULL AND data_1 > 0";
            String sortOrder = "data_1 DESC";
            String count = String.valueOf(limit);

            cursor = readableDb.query(getTableName(), null, requestCriteria, null, null, null, sortOrder, count);
        } catch (SQLException e)
        {
            logger.info(getTableName() + ":queryRecentlyUsedStickers: " + e.getMessage());
        }

        return cursor;
    }
}
