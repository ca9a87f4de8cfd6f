/*
 * Adds a settings entry that copies the app's database file into an AppDb folder on external
 * storage and shows a toast with the result. getInstance lazily creates one shared object.
 * addExportPreference appends the entry to the activity's preference screen. Each tap runs the
 * copy synchronously inside the click listener.
 */
package com.talsatix.util;

import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.talsatix.KandyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Class used to export the data base to SD card
 */
public final class DatabaseExporter {

    /**
     * Null until the first getInstance call, then reused by every later call.
     */
    static DatabaseExporter instance;

    public static DatabaseExporter getInstance() {
        if (instance == null) {
            instance = new DatabaseExporter();
        }
        return instance;
    }

    /**
     * Copies the app database file into the AppDb folder on external storage. Returns null when
     * storage isn't writable, the database file is missing or an exception is thrown. Every
     * exception is caught here.
     */
    @Nullable
    private static File copyDatabaseToSdCard() {
        String dbName = KandyApplication.getInstance().getDataBase().getDatabaseName();
        File backupDB = null;
        File sdDir;
        try {
            File sd = Environment.getExternalStorageDirectory();
            sdDir = new File(sd.getAbsolutePath() + "//AppDb");
            if (!sdDir.exists()) {
                sdDir.mkdir();
            }
            File data = Environment.getDataDirectory();
            // If storage is not writable, backupDB stays null and the method returns null.
            if (sd.canWrite()) {
                // The path is resolved under the data directory, giving
                // <data>/data/<package>/databases/<dbName>.
                String currentDBPath = "//data//" + KandyApplication.getInstance().getAppContext().getPackageName() + "//databases//" + dbName;
                // The pattern has one-second resolution, so two exports within the same second
                // target the same name and the later one overwrites the earlier. The month
                // abbreviation follows the default locale.
                String currentAppName = new SimpleDateFormat("dd-MMM-yyyy-HH-mm-ss").format(Calendar.getInstance().getTime()) + "_" + dbName;
                File currentDB = new File(data, currentDBPath);
                // A missing database file leaves backupDB null, so the caller reports an error.
                if (currentDB.exists()) {
                    backupDB = new File(sdDir, currentAppName);
                    // The nested finally blocks close dst and then src even when the transfer
                    // throws. src is still closed if opening the output stream fails.
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    try {
                        FileChannel dst = new FileOutputStream(backupDB).getChannel();
                        try {
                            // This copies from position 0 up to src.size() bytes, which is the
                            // whole file at the moment the copy starts.
                            dst.transferFrom(src, 0, src.size());
                        } finally {
                            dst.close();
                        }
                    } finally {
                        src.close();
                    }
                }
            }
        } catch (Exception e) {
            // Null is returned even though a partly written backup file may already exist on disk.
            backupDB = null;
        }
        return backupDB;
    }

    public final void addExportPreference(@NonNull PreferenceActivity preferenceActivity) {

        PreferenceScreen preferenceScreen = preferenceActivity.getPreferenceScreen();
        Preference exportPreference = new Preference(preferenceActivity);
        exportPreference.setTitle("Export db to SD card");
        preferenceScreen.addPreference(exportPreference);
        exportPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                File file = copyDatabaseToSdCard();
                if (file != null) {
                    Toast.makeText(KandyApplication.getInstance().getAppContext(), "Saved to " + file, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(KandyApplication.getInstance().getAppContext(), "some error has occured during saving DB", Toast.LENGTH_SHORT).show();
                }
                // Returning false leaves the click unconsumed, so the preference's default click
                // handling still runs.
                return false;
            }
        });
    }

}
