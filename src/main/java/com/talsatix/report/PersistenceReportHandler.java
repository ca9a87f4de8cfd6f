/*
 * Keeps saved report data as one JSON string under the key "saved_report_data" in the
 * application's start preferences, through a lazily created singleton that implements ReportStore.
 * a() reads and parses that string, and a(JSONObject) replaces it whole.
 */
package com.talsatix.report;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.ixroto.kandy.api.error.ReportStore;
import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class PersistenceReportHandler implements ReportStore {
    @Nullable
    private static PersistenceReportHandler instance;

    private PersistenceReportHandler() {
    }

    @Nullable
    public synchronized static PersistenceReportHandler getInstance() {
        if (instance == null) {
            LogManager.logger.debug("PersistenceReportHandler:getInstance: created");
            instance = new PersistenceReportHandler();
        }
        return instance;
    }

    @Override
    @Nullable
    public final JSONObject a() {
        final String savedString =  KandyApplication.getInstance().getStartPreferences().getString("saved_report_data", "");

        try {
            if(!savedString.isEmpty()) {
                return new JSONObject(savedString);
            }
        } catch (JSONException e) {
            LogManager.logger.error("PersistenceReportHandler:getReports: Can not get report, failed with exception :" + e.getLocalizedMessage());
        }

        return new JSONObject();
    }

    @Override
    public final void a(JSONObject jsonObject) {
        final SharedPreferences.Editor edit = KandyApplication.getInstance().getStartPreferences().edit();
        edit.putString("saved_report_data", jsonObject.toString());
        // commit() blocks until the preferences are written to storage before returning.
        edit.commit();
    }
};
