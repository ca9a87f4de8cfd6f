package com.talsatix.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.sticker.StickerPackage;
import com.talsatix.ui.SystemUtils;

import java.util.ArrayList;
import java.util.List;

import static com.talsatix.log.LogManager.logger;

/**
 * It is sticker package table abstraction class.
 */
public final class StickerPackageTable extends BaseTable
{
    /**
     * PackageId is unique in this table and is the key that sticker items reference.
     */
    public StickerPackageTable(DatabaseHelper databaseHelper)
    {
        super(databaseHelper);
    }

    @Override
    @NonNull
    public final String getTableName()
    {
        return "Sticker_Package_Table";
    }

    @Override
    @NonNull
    protected final String getTableColumns()
    {
        return "PackageId TEXT NOT NULL UNIQUE, Version TEXT NOT NULL, Name TEXT NOT NULL, Description TEXT, Cost REAL NOT NULL, Currency TEXT NOT NULL, IsAutoDownload INTEGER NOT NULL, PackageImageUUID TEXT NOT NULL, PackageImagePath TEXT, IsVisible INTEGER NOT NULL, data_1 TEXT, data_2 TEXT, data_3 TEXT, data_4 TEXT";
    }

    /**
     * Inserts new packages in data base.
     *
     * @param stickerPackageList list of packages which should be inserted.
     */
    public final void insertPackages(@NonNull final List<StickerPackage> stickerPackageList)
    {
        SystemUtils.assertNotMainThread("Sticker_Package_Table:insertPackages, withStickers true");

        SQLiteDatabase transactionDb = getDatabase();
        transactionDb.beginTransaction();

        try
        {
            // The package row is inserted before its stickers, because the enforced foreign key
            // rejects items whose package row does not exist yet.
            StickerItemTable stickerTable = (StickerItemTable) KandyApplication.getInstance().getDataBase().getTable("Sticker_Item_Table");

            for (StickerPackage stickerPackage : stickerPackageList)
            {
                final long count = transactionDb.insertOrThrow(getTableName(), null, stickerPackage.toContentValues());
                if (count < 0)
                {
                    String errorMessage = "Insert row failed. Return value is=" + count + ", package=" + stickerPackage;
                    throw new SQLException(errorMessage);
                }
                logger.info(getTableName() + ":insertPackages, successful " + " for package=" + stickerPackage);

                stickerTable.insertStickers(stickerPackage.getStickers());
            }

            transactionDb.setTransactionSuccessful();
            logger.info(getTableName() + ":insertPackages, finished successful");
        } catch (SQLException e)
        {
            // Any SQLException, including one rethrown by insertStickers, is only logged; without
            // setTransactionSuccessful every package insert in this call is rolled back, and the
            // method returns normally either way.
            logger.info(getTableName() + ":insertPackages: " + e.getMessage());
        } finally
        {
            transactionDb.endTransaction();
        }
    }

    /**
     * Gets list of all packages.
     *
     * @return list of available packages or empty list if none exists, or null if there was an error.
     */
    @Nullable
    public final List<StickerPackage> readAllPackages()
    {
        SystemUtils.assertNotMainThread("Sticker_Package_Table:readAllPackages");

        List<StickerPackage> stickerPackageList = null;
        logger.debug(getTableName() + ":readAllPackages: ");
        try
        {
            SystemUtils.assertNotMainThread("Sticker_Package_Table:queryAllPackages");

            Cursor cursor = getReadableDatabase().query(getTableName(), null, null, null, null, null, null);
            stickerPackageList = toPackageList(cursor);

        } catch (SQLException e)
        {
            logger.info(getTableName() + ":readAllPackages: " + e.getMessage());
        }

        return stickerPackageList;
    }

    /**
     * Gets list of visible packages which have a package image.
     *
     * @return list of such packages or empty list if none exists, or null if there was an error.
     */
    @Nullable
    public final List<StickerPackage> readPopupVisiblePackages()
    {
        SystemUtils.assertNotMainThread("Sticker_Package_Table:readPopupVisiblePackages");

        List<StickerPackage> stickerPackageList = null;

        logger.debug(getTableName() + ":readPopupVisiblePackages: ");
        try
        {
            SystemUtils.assertNotMainThread("Sticker_Package_Table:queryPopupAvailablePackages");

            String requestCriteria = "IsVisible=? AND PackageImagePath IS NOT NULL";
            String[] requestArgs = new String[]{"1"};

            Cursor cursor = getReadableDatabase().query(getTableName(), null, requestCriteria, requestArgs, null, null, null);
            stickerPackageList = toPackageList(cursor);

        } catch (SQLException e)
        {
            logger.info(getTableName() + ":readPopupVisiblePackages: " + e.getMessage());
        }

        return stickerPackageList;
    }

    /**
     * Gets list of packages whose package image or some sticker image path is missing.
     *
     * @return list of incomplete packages
     * or empty list if none exists, or null if there was an error.
     */
    @Nullable
    public final List<StickerPackage> readIncompletePackages()
    {
        SystemUtils.assertNotMainThread("Sticker_Package_Table:readIncompletePackages");

        List<StickerPackage> stickerPackageList = null;
        try
        {
            SystemUtils.assertNotMainThread("Sticker_Package_Table:queryIncompletePackages");

            // The inner join leaves out packages that have no sticker rows, even if their package
            // image path is null; GROUP BY gives one row per package however many stickers lack a
            // path.
            String rawQuery = "SELECT * FROM Sticker_Package_Table a "
                    + "INNER JOIN Sticker_Item_Table b "
                    + "ON a.PackageId=b.PackageId"
                    + " WHERE a.PackageImagePath IS NULL OR b.ImagePath IS NULL"
                    + " GROUP BY a.PackageId";

            Cursor cursor = getReadableDatabase().rawQuery(rawQuery, null);
            stickerPackageList = toPackageList(cursor);
        } catch (SQLException e)
        {
            logger.info(getTableName() + ":readIncompletePackages: " + e.getMessage());
        }

        return stickerPackageList;
    }

    /**
     * Updates package in data base.
     *
     * @param stickerPackage package (must contain PK) which should be updated.
     * @param withStickers   true if package stickers should also be updated, false otherwise.
     */
    public final void updatePackage(@NonNull final StickerPackage stickerPackage, final boolean withStickers)
    {
        SystemUtils.assertNotMainThread("Sticker_Package_Table:update");

        SQLiteDatabase transactionDb = getDatabase();
        transactionDb.beginTransaction();
        try
        {
            String requestCriteria = "PackageId=?";
            String[] requestArgs = new String[]{stickerPackage.getPackageId()};

            // A transaction wraps this method: the package row update is rolled back too if
            // updateStickers then fails and rolls back its own changes.
            final int count = transactionDb.update(getTableName(), stickerPackage.toContentValues(), requestCriteria, requestArgs);
            if (count == 1)
            {
                // Stickers are updated only after exactly one package row matched.
                if (withStickers)
                {
                    StickerItemTable stickerTable
                            = (StickerItemTable) KandyApplication.getInstance()
                            .getDataBase().getTable("Sticker_Item_Table");
                    stickerTable.updateStickers(stickerPackage.getStickers());
                }

                transactionDb.setTransactionSuccessful();
                logger.info(getTableName() + ":update, finished successful");
            } else
            {
                final String errorMessage = "Update row failed. Return value is=" + count + ", package=" + stickerPackage;
                throw new SQLException(errorMessage);
            }
        } catch (SQLException e)
        {
            logger.info(getTableName() + ":update: " + e.getMessage());
        } finally
        {
            transactionDb.endTransaction();
        }
    }

    /**
     * Reads package information from the data base. Requested package is
     * defined by its PK.
     *
     * @param packageId PK of the requested package.
     * @return requested package or null if package absents or error occurred.
     */
    @Nullable
    public final StickerPackage getPackage(@NonNull final String packageId)
    {
        SystemUtils.assertNotMainThread("Sticker_Package_Table:getPackage, " + packageId);

        StickerPackage stickerPackage = null;
        try
        {
            SystemUtils.assertNotMainThread("Sticker_Package_Table:queryPackage");

            String requestCriteria = "PackageId=?";
            String[] requestArgs = new String[]{packageId};

            Cursor cursor = getReadableDatabase().query(getTableName(), null, requestCriteria, requestArgs, null, null, null);
            List<StickerPackage> stickerPackageList = toPackageList(cursor);
            // PackageId is unique, so one row means found; no rows leave the result null.
            if (stickerPackageList != null && stickerPackageList.size() == 1)
            {
                stickerPackage = stickerPackageList.get(0);
            }
        } catch (SQLException e)
        {
            logger.info(getTableName() + ":getPackage: " + e.getMessage());
        }

        return stickerPackage;
    }

    /**
     * Converts cursor which interpreted as set of packages into list of package.
     *
     * @param cursor cursor interpreted as set of packages.
     * @return list of packages.
     */
    @Nullable
    private static List<StickerPackage> toPackageList(@Nullable final Cursor cursor)
    {
        // A null cursor yields null rather than an empty list, which keeps errors distinguishable
        // from no results.
        List<StickerPackage> stickerPackageList = null;
        if (cursor != null)
        {
            stickerPackageList = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext())
            {
                StickerPackage packageInfo = StickerPackage.fromCursor(cursor);
                stickerPackageList.add(packageInfo);
            }

            cursor.close();
        }

        return stickerPackageList;
    }
}
