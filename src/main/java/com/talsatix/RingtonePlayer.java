/*
 * Plays one ringtone at a time through Android's RingtoneManager, routing audio to the speaker
 * while it rings and restoring the route on stop. The chosen ringtone Uri is cached in memory and
 * persisted in start preferences, with a bundled raw resource as the fallback.
 */
package com.talsatix;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.talsatix.audio.config.AudioConfigurationProvider;
import com.talsatix.log.LogManager;

/**
 * Hybrid voip ringtone player
 * 
 */
public class RingtonePlayer {
    public final static String TAG = RingtonePlayer.class.getSimpleName();

    /** Default Ringtone uri */
    private Uri defaultUri;

    /** Ringtone uri */
    private Uri ringtoneUri;

    /** The ringtone */
    private Ringtone ringtone;

    /** The ringtone player instance */
    private static RingtonePlayer instance;

    private RingtonePlayer() {
        LogManager.logger.debug("FringRingtone:FringRingtone: private constractor");
    }

    /**
     * Synchronized, so concurrent first calls share one instance; play and stop themselves are not
     * synchronized.
     */
    public static synchronized RingtonePlayer getInstance() {
        if (instance == null)
            instance = new RingtonePlayer();

        return instance;
    }

    /**
     * plays a hybrid voip ringtone
     */
    public void play() {
        LogManager.logger.verbose("FringRingtone:playRingTone");

        Context context = KandyApplication.getInstance().getAppContext();
        // Stopping first keeps a single ringtone alive. Because stop() restores the audio route,
        // it must run before routeToSpeaker, or the speaker routing would be undone.
        if (ringtone != null)
            stop();
        AudioConfigurationProvider.getConfiguration().routeToSpeaker();
        try {
            KandyApplication.getInstance().getCallManager().getAudioManager().setMode(AudioConfigurationProvider.getConfiguration().getNormalMode());
            // getRingtone may return null for an unusable Uri. The NullPointerException from
            // play() is then caught and logged, and the route stays on the speaker until stop().
            ringtone = RingtoneManager.getRingtone(context, getRingtoneUri());
            ringtone.play();
        } catch (IllegalArgumentException e) {
            LogManager.logger.error("FringRingtone:playRingTone error playing ringtone " + e.toString());
            e.printStackTrace();
        } catch (IllegalStateException e) {
            LogManager.logger.error("FringRingtone:playRingTone error playing ringtone " + e.toString());
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            LogManager.logger.error("FringRingtone:playRingTone error playing ringtone " + e.toString());
            e.printStackTrace();
        } catch (NullPointerException e) {
            LogManager.logger.error("FringRingtone:playRingTone error playing ringtone " + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * stops a hybrid voip ringtone
     */
    public void stop() {
        LogManager.logger.verbose("FringRingtone:stopRingTone");

        if (ringtone != null) {
            try {
                // isPlaying or stop may throw if the underlying player was released; the ringtone
                // reference is dropped either way.
                if (ringtone.isPlaying()) {
                    ringtone.stop();
                }

            } catch (IllegalStateException e) {
                LogManager.logger.debug(TAG + ":stopRingTone: MediaPlayer is released or can not be stopped. Exception: " + e.getLocalizedMessage());
            }

            ringtone = null;
        }
        // Runs even with no ringtone, so each stop() call restores the route.
        AudioConfigurationProvider.getConfiguration().restoreRoute();
    }

    /**
     * Get default ringtone {@link Uri}
     * 
     * @return default ringtone {@link Uri}
     */
    public Uri getDefaultUri() {
        if (defaultUri != null)
            // estimate that uri is already exist.
            return defaultUri;

        // default ringtone under res/raw
        defaultUri =Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +"://" + KandyApplication.getInstance().getAppContext().getPackageName() + "/"+R.raw.conversation_ringing);

        return defaultUri;
    }

    /**
     * get conversation ringtone form preference setting
     * 
     * @return current Uri
     */
    public Uri getRingtoneUri() {
        if (ringtoneUri != null)
            // estimate that uri is already exist.
            return ringtoneUri;

        // Preferences are read only while ringtoneUri is null. With nothing saved, the default Uri
        // is returned and ringtoneUri stays null, so each call checks preferences again.
        String uri = KandyApplication.getInstance().getStartPreferences().getString("key_ringtone_path", null);
        if (uri != null) {
            ringtoneUri = Uri.parse(uri);
            return ringtoneUri;
        }

        return getDefaultUri();
    }

    /**
     * Update current ringtone {@link Uri}.
     * 
     * @param uri - new ringtone {@link Uri} which need to persist.
     */
    public void setRingtoneUri(Uri uri) {
        // uri must not be null, since toString() is called on it; commit() writes synchronously.
        this.ringtoneUri = uri;
        KandyApplication.getInstance().getStartPreferences().edit().putString("key_ringtone_path", uri.toString()).commit();
    }

    /**
     * Retrieve default or current ringtone title.
     * 
     * @return ringtone title
     */
    public String getRingtoneTitle() {

        Context context = KandyApplication.getInstance().getAppContext();
        // Uri equality compares string forms, so a saved path equal to the default resource Uri
        // also gets the fixed default title. A null Ringtone gives an empty title.
        if (getRingtoneUri().equals(getDefaultUri())) {// provide specific
                                                       // String for default
                                                       // ringtone title
            return context.getString(R.string.more_settings_conversation_ringtone_details);
        } else {
            Ringtone current = RingtoneManager.getRingtone(context, getRingtoneUri());
            return current != null ? current.getTitle(context) : "";
        }
    }
}
