/*
 * Holds sound, vibration and contact-display settings, which are read once from the application's
 * shared preferences when the object is constructed and then kept in fields. The setters write the
 * new value with a synchronous commit before updating the field, so the stored and in-memory
 * values agree afterwards. clearPreferences removes a fixed set of keys, listed by the
 * constructor, through an editor the caller supplies.
 */
package com.talsatix;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.util.ArrayList;

public final class AppPreferences extends KeyedRegistry<AppPreferences.Listener> {

    /**
     * These initial values are all replaced by the constructor's reads; the getBoolean defaults
     * there are the ones that take effect.
     */
    private boolean gsmContactsDefault = false;
    private boolean gsmContacts = true;

    private boolean hideOffline = true;

    /**
     * commit writes synchronously and blocks the calling thread until the value is stored.
     */
    private static void saveBoolean(String key, boolean value) {
        SharedPreferences settings = KandyApplication.getInstance().getPrefsPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private boolean phoneBeep = true;
    private boolean chatBeep = true;
    private boolean phoneVibrate = true;
    private boolean chatVibrate = true;
    private boolean newParticipantSound = true;
    @NonNull
    private ArrayList<String> preferenceKeys = new ArrayList<>();

    /**
     * Has no methods; it serves only as the listener type of the KeyedRegistry base.
     */
    public interface Listener {

    }

    public AppPreferences() {
        final SharedPreferences prefs = KandyApplication.getInstance().getPrefsPreferences();
        gsmContactsDefault = prefs.getBoolean("gsmContactsDefault", true);
        // gsmcontact falls back to the stored gsmContactsDefault, which itself defaults to true,
        // so an empty store yields true.
        gsmContacts = prefs.getBoolean("gsmcontact", gsmContactsDefault);

        // An absent key gives false, unlike the field initializer's true.
        hideOffline = prefs.getBoolean("hideOffline", false);

        phoneBeep = prefs.getBoolean("phone_beep", true);
        chatBeep = prefs.getBoolean("chat_beep", true);
        phoneVibrate = prefs.getBoolean("phone_vibrate", true);
        chatVibrate = prefs.getBoolean("chat_vibrate", true);
        newParticipantSound = prefs.getBoolean("new_participant_sound", true);

        // keys removed by clearPreferences
        preferenceKeys.add("services_tip_shown");

        preferenceKeys.add("gsm_call_disclaimer");
        preferenceKeys.add("last_addressbook_sync");
        preferenceKeys.add("last_validated_number");

        preferenceKeys.add("ADRESS_BOOK_CHECKSUM");
        preferenceKeys.add("PENDING_SEND_ADRESS_BOOK_CHECKSUM");

        preferenceKeys.add("BILLING__USER_BALANCE");
        preferenceKeys.add("BILLING__USER_BALANCE_CURRENCY");
        preferenceKeys.add("BILLING_HAS_MONTHLY_SUBSCRIPTION");
        preferenceKeys.add("BILLING__SUBSCRIPTION_EXPIRE_DATE");
        preferenceKeys.add("BILLING__USER_STATUES");
        preferenceKeys.add("read_tutorial");
        preferenceKeys.add("rate_period_limit");
        preferenceKeys.add("rate_total_audio_duration");
        preferenceKeys.add("rate_total_chat_message_number");

        preferenceKeys.add("sip_user_name");
        preferenceKeys.add("sip_password");
        preferenceKeys.add("sip_proxy");

        preferenceKeys.add("user_last_seen");

        preferenceKeys.add("user_profile_pic_path");
        preferenceKeys.add("external_adressbook_checksum");

        preferenceKeys.add("wallpaper_id");

        preferenceKeys.add("USER_PACKAGES");
    }


    public final boolean getPhoneBeep() {
        return phoneBeep;
    }

    public final boolean getChatBeep() {
        return chatBeep;
    }

    public final boolean getPhoneVibrate() {
        return phoneVibrate;
    }

    public final boolean getChatVibrate() {
        return chatVibrate;
    }

    public final void setChatBeep(boolean beep) {
        saveBoolean("chat_beep", beep);
        chatBeep = beep;
    }

    public final void setChatVibrate(boolean vibrate) {
        saveBoolean("chat_vibrate", vibrate);
        chatVibrate = vibrate;
    }


    /**
     * Only queues removals on the given editor, so the caller must commit or apply it; the cached
     * fields of this object are not reset.
     */
    public final void clearPreferences(@NonNull final SharedPreferences.Editor editor) {
        for (int i = 0; i < preferenceKeys.size(); i++) {
            editor.remove(preferenceKeys.get(i));
        }
    }

}
