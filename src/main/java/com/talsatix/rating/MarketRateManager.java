package com.talsatix.rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;

import java.util.concurrent.TimeUnit;

/**
 * Asks the user to rate the app in the market once enough worthy calls or sent chat messages are
 * counted (the callers keep the counts in the start preferences), at most once per configured
 * period.
 */
public final class MarketRateManager {

    private static final MarketRateManager instance = new MarketRateManager();

    /** Set when a count may have crossed its threshold since the last check. */
    private static volatile boolean countsChanged = true;

    private MarketRateManager() {
    }

    public static MarketRateManager getInstance() {
        return instance;
    }

    /** A worthy call ended; the next check looks at the counts again. */
    public static void increaseCallCount() {
        countsChanged = true;
    }

    /** A chat message was sent; the next check looks at the counts again. */
    public static void onChatMessageSent() {
        countsChanged = true;
    }

    public void showRateDialogIfNeeded(final Activity activity) {
        if (!countsChanged || activity == null || activity.isFinishing()
                || !FeatureConfig.getBoolean2("featureShow_rateMyApp")) {
            return;
        }
        countsChanged = false;
        final String url = FeatureConfig.getString("url_rateMyApp");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final SharedPreferences prefs = KandyApplication.getInstance().getStartPreferences();
        if (System.currentTimeMillis() < prefs.getLong("rate_period_limit", 0L)) {
            return;
        }
        int callThreshold = FeatureConfig.getInt("rateMyApp_callCount");
        int chatThreshold = FeatureConfig.getInt("rateMyApp_chatsCount");
        boolean callsReached = callThreshold > 0 && prefs.getLong("rate_total_audio_duration", 0L) >= callThreshold;
        boolean chatsReached = chatThreshold > 0 && prefs.getLong("rate_total_chat_message_number", 0L) >= chatThreshold;
        if (!callsReached && !chatsReached) {
            return;
        }
        LogManager.logger.debug("Rate, MarketRateManager:showRateDialogIfNeeded calls=" + callsReached + " chats=" + chatsReached);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_app_dialog_title)
                .setMessage(R.string.rate_app_dialog_message)
                .setPositiveButton(R.string.rate_app_dialog_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        postpone(prefs);
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            LogManager.logger.warn("Rate, MarketRateManager: no activity for " + url);
                        }
                    }
                })
                .setNegativeButton(R.string.rate_app_dialog_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        postpone(prefs);
                    }
                })
                .show();
    }

    /** The next dialog comes after the configured number of days, counted afresh. */
    private static void postpone(SharedPreferences prefs) {
        long days = FeatureConfig.getInt("rateMyApp_nextPopAfterRateDays");
        prefs.edit()
                .putLong("rate_period_limit", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days))
                .putLong("rate_total_audio_duration", 0L)
                .putLong("rate_total_chat_message_number", 0L)
                .apply();
    }
}
