/*
 * Routes action-bar item ids to screens, mostly by starting an activity with fixed intent extras.
 * The voice-mail item instead looks up or creates a hidden contact for the configured voice-mail
 * number and starts a call through CallHelper. It then clears pending voice-mail events on a
 * background thread. Recognized ids return true; any other id returns false so the caller can
 * handle it.
 */
package com.talsatix.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ixroto.kandy.api.services.calls.UserAddress;
import com.talsatix.AlienContact;
import com.talsatix.ContactFactory;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.UserIdConverter;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.talsatix.db.FringContactsTable;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.dto.ContactDTO;
import com.talsatix.event.EventType;
import com.talsatix.helpers.CallHelper;
import com.talsatix.ui.HistoryCallsActivity;
import com.talsatix.ui.HistoryLogsActivity;
import com.tortanor.ui.BaseKandyActivity;
import com.tortanor.ui.BuddyListActivity;
import com.tortanor.ui.DialerActivity;
import com.tortanor.ui.MainSettingsActivity;
import com.tortanor.ui.UserInfoActivity;

import java.util.Arrays;
import java.util.Vector;

/**
 * ActionBar navigation menu util.
 */
public final class ActionBarNavigationUtil {

    /**
     * Returns true when the id belongs to this menu, including when the voice-mail item does
     * nothing because no number is configured. The voice-mail item requires that context is a
     * BaseKandyActivity, because it is cast to one for the call.
     */
    public static boolean handleNavigation(int actionItemId, @NonNull Context context) {
        LogManager.info("ActionBarNavigationUtil:handleNavigation actionItemId=" + actionItemId);
        if (actionItemId == R.id.call_log_navigation) {
            // Call log
            Intent intent = new Intent(context, HistoryCallsActivity.class);
            // Call log and messages both pass fragment type 0, each to its own activity.
            intent.putExtra("extraFragType", 0);
            context.startActivity(intent);
            return true;
        } else if (actionItemId == R.id.contacts_navigation) {
            // Contacts
            Intent intent = new Intent(context, BuddyListActivity.class);
            // Opens contacts without the dialer shown.
            intent.putExtra("open_dialer", false);
            context.startActivity(intent);
            return true;
        } else if (actionItemId == R.id.dialer_navigation) {
            // Dialer
            Intent intent = new Intent(context, DialerActivity.class);
            context.startActivity(intent);
            return true;
        } else if (actionItemId == R.id.messages_navigation) {
            // SMS
            Intent intent = new Intent(context, HistoryLogsActivity.class);
            intent.putExtra("extraFragType", 0);
            context.startActivity(intent);
            return true;
        } else if (actionItemId == R.id.voice_mail_navigation) {
            // Voice Mail
            String voiceMailNumber = FeatureConfig.getString("voice_mail_number");
            if (TextUtils.isEmpty(voiceMailNumber)) {
                LogManager.warn("ActionBarNavigationUtil: handleNavigation voice mail "
                        + "number is empty");
                // Returns true even though nothing happens, so the item still counts as handled.
                return true;
            }

            String name = KandyApplication.getInstance().getAppContext().getResources()
                    .getString(R.string.voice_mail_title);
            UserId userId = new UserId(voiceMailNumber, TServiceId.EOFServiceId);
            // When the number converts to a record, the user id is rebuilt from record.a() with
            // the same service id, and that id is used for lookup, storage and the call.
            UserAddress record = UserIdConverter.toKandyRecord(userId);
            if (record != null) {
                userId = new UserId(record.a(), TServiceId.EOFServiceId);
            }
            GsmContact gsmContact = ContactFactory.resolveContact(userId, null);
            // A null result also fails instanceof, so a new hidden, non-synced alien contact is
            // built here. This guarantees the AlienContact cast in the call below succeeds.
            if (!(gsmContact instanceof AlienContact)) {
                gsmContact = new AlienContact(userId);
                gsmContact.setDisplayName(name);
                // The voice-mail number is stored as a HOME phone of the new contact.
                gsmContact.addPhoneNumber(voiceMailNumber, GsmContact.PhoneType.HOME,
                        false, userId);
                gsmContact.setSyncAccount(false);
                gsmContact.setVisible(false);
                ((AlienContact)gsmContact).setSourceType(ContactDTO.ContactSource.ALIEN);
                ContactDTO contactDto = new ContactDTO(gsmContact);
                FringContactsTable table = (FringContactsTable) KandyApplication
                        .getInstance().getDataBase().getTable("Fring_Contacts_Table");
                // The alien contact cache is reloaded only when a row was actually inserted, so
                // repeated use does not rebuild it each time.
                if (table.addContactIfAbsent(contactDto)) {
                    KandyApplication.getInstance().loadAlienContactsHash(true);
                }
            }
            // call helper
            CallHelper.handleCallMethodSelected((BaseKandyActivity) context, (AlienContact) gsmContact,
                    voiceMailNumber, GsmContact.CallType.FRING_VOICE_CALL);

            // The task starts after the call request, and its database work runs off the UI
            // thread.
            ActionBarNavigationUtil.VoiceMailSyncTask task = new ActionBarNavigationUtil
                    .VoiceMailSyncTask();
            task.execute();
            return true;
        } else if (actionItemId == R.id.info_navigation) {
            // About (user info)
            Intent intent = new Intent(context, UserInfoActivity.class);
            context.startActivity(intent);
            return true;
        } else if (actionItemId == R.id.setting_navigation) {
            // Settings
            Intent intent = new Intent(context, MainSettingsActivity.class);
            // Opens the settings screen at the "more settings" item.
            intent.putExtra("more_settings_section", "more_settings_item");
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Raw AsyncTask that takes no parameters and returns null; it exists only for its side effect.
     */
    public static final class VoiceMailSyncTask extends AsyncTask {

        @Override
        @Nullable
        protected final Object doInBackground(Object[] params) {
            // Remove waiting voice mail events from the local database
            EventType[] eventTypes = {EventType.WAITING_VOICE_MAIL};
            EventsTable eventsTable = (EventsTable)KandyApplication.getInstance().getDataBase()
                    .getTable(EventsTable.eventsTable);
            // Deletes every stored event of type WAITING_VOICE_MAIL in a single call.
            eventsTable.deleteByTypes(new Vector<>(Arrays.asList(eventTypes)));

            return null;
        }
    }
}
