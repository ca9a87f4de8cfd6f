/*
 * Fetches remote contact lists through the SDK address book service and stores them in the local
 * contacts table. sendUpdateRequest runs a one-time directory fetch gated by two start
 * preferences. getPersonalAddressBook fetches personal contacts, links those whose first phone
 * number matches a native contact, and writes per-contact rows into the favorites table. Both
 * paths turn results into ContactDTOs with convertToContact and into UserIds with toUserId, then
 * hand the list to saveContacts. saveContacts replaces the rows for one source and, on success,
 * reloads the contacts hash and posts a buddy-changed notice on the UI thread. Results and errors
 * go to an optional VoidCallback.
 */
package com.talsatix.addressbook;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixroto.kandy.api.KandySdk;
import com.ixroto.kandy.api.error.SdkLog;
import com.ixroto.kandy.api.services.addressbook.DirectoryContact;
import com.ixroto.kandy.api.services.addressbook.PersonalContact;
import com.ixroto.kandy.api.services.addressbook.DirectoryCallback;
import com.ixroto.kandy.api.services.addressbook.PhoneNumberInfo;
import com.ixroto.kandy.api.services.addressbook.PersonalContactsCallback;
import com.ixroto.kandy.api.services.events.OperationCallback;
import com.talsatix.BuddyList;
import com.talsatix.ContactFactory;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.PhoneContactDetail;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.NativeContactsSyncHandler;
import com.talsatix.db.FavoritesTable;
import com.talsatix.db.FringContactsTable;
import com.talsatix.dto.ContactDTO;
import com.talsatix.log.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AddressBookUpdater {
    private static final String TAG = "a";

    /**
     * Does nothing unless "remote_ab_updated" is false and "USER_VALIDATED" is true; a missing key
     * reads as false, so with no validated user no request is made. When skipped, callback is
     * never invoked.
     */
    public static void sendUpdateRequest(@NonNull final ContactDTO.ContactSource source, @Nullable final com.ixroto.kandy.api.services.events.VoidCallback callback) {
        LogManager.logger.debug(TAG + " sendUpdateRequest ");
        final SharedPreferences prefs = KandyApplication.getInstance().getStartPreferences();
        boolean updated = prefs.getBoolean("remote_ab_updated", false);
        boolean unregistered = !prefs.getBoolean("USER_VALIDATED", false);
        if (!updated && !unregistered) {
            KandySdk.getServices().getAddressBook().a(new DirectoryCallback() {
                @Override
                public final void a(int i, String s) {
                    LogManager.logger.debug(TAG + " sendUpdateRequest():onRequestFailed: responseCode: " + i + " error: " + s);
                    if (callback != null) {
                        callback.a(i, s);
                    }
                }

                @Override
                public final void a(@NonNull List<DirectoryContact> contacts) {
                    // The flag is committed synchronously before conversion and is set even when
                    // the list is empty or every entry converts to null, so later calls return
                    // without requesting again.
                    prefs.edit().putBoolean("remote_ab_updated", true).commit();
                    ArrayList<ContactDTO> contactList = new ArrayList();
                    for (DirectoryContact contactInfo : contacts) {
                        // convertToContact returns null when a() is null; such entries are dropped
                        // rather than saved.
                        ContactDTO contactDto = convertToContact(contactInfo, source);
                        if (contactDto != null) {
                            contactList.add(contactDto);
                        }
                    }
                    saveContacts(contactList, source);
                    LogManager.logger.debug(TAG + " sendUpdateRequest():onRequestSucceded()");
                    // Tests the received list, not contactList: if every entry was dropped, an
                    // empty list is still saved but no toast appears.
                    if (contacts.isEmpty()) {
                        showEmptyAddressBookToast();
                    }
                    if (callback != null) {
                        callback.a();
                    }
                }
            });
        }
    }

    /**
     * Builds the key from a().a() under EOFServiceId when a() is non-null; otherwise from b() of
     * the first c() entry under EPBServiceId.
     */
    private static UserId toUserId(DirectoryContact contactInfo) {
        UserId userId;
        if (contactInfo.a() != null) {
            TServiceId serviceId = TServiceId.EOFServiceId;
            userId = new UserId(contactInfo.a().a(), serviceId);
        } else {
            // Reached only when a() is null; c() must then be non-null and non-empty or get(0)
            // throws. getPersonalAddressBook skips contacts with no c() entries before calling
            // this.
            return new UserId(contactInfo.c().get(0).b(), TServiceId.EPBServiceId);
        }
        return userId;
    }

    /**
     * On success, fills updateList with one ContentValues per UserId, matching each contact to
     * native contacts by b() of its first c() entry; unmatched contacts are saved first and then
     * resolved through ContactFactory. PersonalContact is passed to toUserId and convertToContact,
     * so it is a subtype of DirectoryContact.
     */
    public static void getPersonalAddressBook(@Nullable final com.ixroto.kandy.api.services.events.VoidCallback callback) {
        KandySdk.getServices().getAddressBook().a(new PersonalContactsCallback() {
            @Override
            public final void a(int i, String s) {
                LogManager.logger.debug("getPersonalAddressBook():onRequestFailed: responseCode: " + i + " error: " + s);
                if (callback != null) {
                    callback.a(i, s);
                }
            }

            @Override
            public final void a(@NonNull List<PersonalContact> allContacts) {
                LogManager.logger.debug("BuddyList:handlePersonalAddressBookUpdate");

                new NativeContactsSyncHandler();
                // The outer key is a phone number string, looked up with c().get(0).b(); each
                // inner map holds the native contacts for that number keyed by a Long id.
                HashMap<String, HashMap<Long, NativeContactsSyncHandler.NativeContact>> nativeContactListWithPN = NativeContactsSyncHandler.loadPhoneNumbers();
                HashMap<UserId, ContentValues> updateList = new HashMap<>();
                ArrayList<PersonalContact> nonNativeContacts = new ArrayList<>();
                for (PersonalContact contactDetails : allContacts) {
                    // Contacts with a null or empty c() list are skipped here, which also keeps
                    // the get(0) in toUserId from failing further down.
                    if (contactDetails.c() == null || contactDetails.c().size() == 0) {
                        LogManager.logger.debug("BuddyList:handlePersonalAddressBookUpdate no phone number so ignoring " + contactDetails.b());
                    } else if (!AddressBookType.PERSONAL_AB.toString().equalsIgnoreCase(contactDetails.e())) {
                        LogManager.logger.debug("BuddyList:handlePersonalAddressBookUpdate not relevant type " + contactDetails.b());
                    } else {
                        // Only the first c() entry is used for matching.
                        HashMap<Long, NativeContactsSyncHandler.NativeContact> matchingNativeContacts = nativeContactListWithPN.get(contactDetails.c().get(0).b());
                        if (matchingNativeContacts != null) {
                            // i counts down so the last native contact in iteration order always
                            // qualifies. Example: three candidates where the second name matches
                            // b(): i becomes 2, 1, 0, so the second and third both produce an
                            // update. An empty inner map produces none.
                            int i = matchingNativeContacts.values().size();
                            for (NativeContactsSyncHandler.NativeContact matchingNativeContact : matchingNativeContacts.values()) {
                                i--;
                                if (matchingNativeContact.displayName.equalsIgnoreCase(contactDetails.b()) || i == 0) {
                                    ContentValues update = new ContentValues();
                                    UserId userId = toUserId(contactDetails);
                                    updateList.put(userId, update);
                                    update.put("data_2", userId.toString());
                                    update.put("data_1", contactDetails.b());
                                    update.put("data_4", contactDetails.d());
                                    update.put("userNativeId", Long.valueOf(matchingNativeContact.getNativeId()));
                                    // data_3 is written only when the native contact has a
                                    // non-empty lookup key.
                                    if (!TextUtils.isEmpty(matchingNativeContact.getLookupKey())) {
                                        LogManager.logger.debug("BuddyList:handlePersonalAddressBookUpdate abContact.getLookupIndex()= " + matchingNativeContact.getLookupKey());
                                        update.put("data_3", matchingNativeContact.getLookupKey());
                                    }
                                }
                            }
                        } else {
                            LogManager.logger.debug("BuddyList:handlePersonalAddressBookUpdate no contact for " + contactDetails.b());
                            // Contacts with no phone match are handled after the loop.
                            nonNativeContacts.add(contactDetails);
                        }
                    }
                }
                if (nonNativeContacts.size() > 0) {
                    // Runs before the loop below, so these contacts are converted and saved (and,
                    // if the replace succeeds, the contacts hash reloaded) before resolveContact
                    // is called for each.
                    parseContacts(nonNativeContacts);
                    for (PersonalContact contactDetails : nonNativeContacts) {
                        ContentValues update2 = new ContentValues();
                        UserId userId = toUserId(contactDetails);
                        updateList.put(userId, update2);
                        GsmContact gsmContact = ContactFactory.resolveContact(userId, null);
                        update2.put("data_2", userId.toString());
                        update2.put("data_1", contactDetails.b());
                        update2.put("data_4", contactDetails.d());
                        // Here userNativeId comes from the resolved GsmContact rather than from a
                        // native match, and data_3 is never set on this path.
                        update2.put("userNativeId", Long.valueOf(gsmContact.getContactId()));
                    }
                }

                ((FavoritesTable) KandyApplication.getInstance().getDataBase().getTable("Favorites_Table")).updateFavorites(updateList, true);
                // When this flag is on, all fetched contacts, including those filtered out above,
                // are converted and saved again under PERSONAL_AB, after the non-native save.
                if (FeatureConfig.getBoolean2("contacts_showPersonalABSection")) {
                    parseContacts(allContacts);
                }
                LogManager.logger.debug("sendUpdateRequest():onRequestSucceded()");
                if (callback != null) {
                    callback.a();
                }
            }

            // Converts each contact with source PERSONAL_AB, drops null results, and saves the
            // list through saveContacts.
            private void parseContacts(List<PersonalContact> contactsToUpdate) {
                ArrayList<ContactDTO> contactList = new ArrayList();
                for (PersonalContact contactDetails : contactsToUpdate) {
                    ContactDTO contactDto = convertToContact(contactDetails, ContactDTO.ContactSource.PERSONAL_AB);
                    if (contactDto != null) {
                        contactList.add(contactDto);
                    }
                }
                // True only when the input is non-empty but no entry converted. Example: two
                // contacts whose a() is null leave contactList empty, so code 12001 is sent and
                // nothing is saved. An empty input skips this and saves an empty list. With no
                // callback the check falls through to the save.
                if (contactsToUpdate.isEmpty() || !contactList.isEmpty() ? false : true) {
                    LogManager.logger.error("RemoteAddressBookUpdater.getPersonalAddressBook: failed to parsing");
                    if (callback != null) {
                        callback.a(12001, "parsing falied");
                        return;
                    }
                }
                saveContacts(contactList, ContactDTO.ContactSource.PERSONAL_AB);
            }
        });
    }

    /**
     * Returns null for a null contact or a null a(). Otherwise returns a ContactDTO marked
     * incoming with the given source, a display name from b(), a photo URI from f() and the userId
     * string from toUserId.
     */
    static ContactDTO convertToContact(DirectoryContact contact, ContactDTO.ContactSource contactSource) {
        if (contact == null || contact.a() == null) {
            LogManager.logger.warn(TAG + "fail to convert contact; contact is null or missing Server Identifiers");
            return null;
        }
        ContactDTO newContact = new ContactDTO();
        newContact.displayName = contact.b();
        newContact.source = contactSource;
        newContact.incoming = true;
        TServiceId service = TServiceId.EOFServiceId;
        newContact.userId = toUserId(contact).toString();
        newContact.photoUri = contact.f(); // the contact's data: its devices (AlienContact.getData)
        // phoneNumbers is always a new list, left empty when c() is null or holds only undefined
        // numbers.
        newContact.phoneNumbers = new ArrayList();
        List<PhoneNumberInfo> numbers = contact.c();
        if (numbers != null) {
            Iterator iterator = numbers.iterator();
            while (iterator.hasNext()) {
                PhoneNumberInfo numberInfo = (PhoneNumberInfo) iterator.next();
                String number = numberInfo.b();
                if (!GsmContact.isUndefinedNumber(number)) {
                    // Each kept number gets its own UserId, built from the same a().a() under
                    // EOFServiceId, and type OTHER.
                    UserId userId = new UserId(contact.a().a(), service);
                    newContact.phoneNumbers.add(new PhoneContactDetail(number, GsmContact.PhoneType.OTHER, true, userId));
                }
            }
        }
        return newContact;
    }

    /**
     * Replaces the stored contacts of one source with the given list; the follow-up work runs only
     * when replaceContactsByType returns true.
     */
    static void saveContacts(ArrayList<ContactDTO> contacts, ContactDTO.ContactSource source) {
        FringContactsTable dbtable = (FringContactsTable) KandyApplication.getInstance().getDataBase().getTable("Fring_Contacts_Table");
        if (dbtable.replaceContactsByType(contacts, source)) {
            // Called on the calling thread, before the UI notice is posted.
            KandyApplication.getInstance().loadAlienContactsHash(true);
            KandyApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // The connection is checked inside the Runnable, when it runs on the UI
                    // thread, and the notice is skipped if none exists then.
                    if (KandyApplication.getInstance().getCommConnection() != null) {
                        KandyApplication.getInstance().getCommConnection().notifyBuddyChanged((ArrayList) null);
                    }
                }
            });
        }
    }

    /**
     * Shows nothing when no recent activity is known; the activity supplies only the UI thread,
     * while the toast uses the application context.
     */
    static void showEmptyAddressBookToast() {
        final Activity activity = KandyApplication.getInstance().getRecentActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Toast.makeText(KandyApplication.getInstance().getAppContext(), "Remote AB received successfully. but its empty ", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * The PERSONAL_AB name is compared with PersonalContact.e() in getPersonalAddressBook.
     */
    public enum AddressBookType {
        NONE,
        PERSONAL_AB;

        /**
         * Matches name against constant names ignoring case, e.g. "personal_ab" gives PERSONAL_AB.
         * Null or empty input, and any unmatched string, give NONE and are logged.
         */
        public static AddressBookType fromString(String name) {
            if (TextUtils.isEmpty(name)) {
                SdkLog.d(AddressBookUpdater.TAG, " type is empty");
                return NONE;
            }
            AddressBookType[] types = values();
            for (AddressBookType type : types) {
                if (name.equalsIgnoreCase(type.toString())) {
                    return type;
                }
            }
            LogManager.logger.warn("didnt find value for " + name);
            return NONE;
        }
    }
}
