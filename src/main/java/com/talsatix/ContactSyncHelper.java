/*
 * Builds and compares snapshots of the device address book, each a JSON object that maps a decimal
 * contact ID to a version number. obtainContactVersionMap reads the current raw-contact versions
 * from the contacts provider. loadContactVersions reads an earlier snapshot stored as JSON text in
 * the start preferences. getDirtyContactIds takes both and returns the IDs that are new or whose
 * version rose. The methods share no state; a null stored snapshot makes every current contact
 * count as dirty.
 */
package com.talsatix;

import android.Manifest;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.log.LogManager;
import com.talsatix.util.PermissionUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContactSyncHelper {

    /**
     * Returns the IDs of contacts that are new or whose version increased compared to the previous snapshot.
     *
     * @param oldContactVersions previous snapshot of AB
     * @param newContactVersions current snapshot of AB
     * @return IDs of the contacts which are new or were updated
     */
    @NonNull
    public static Set<Long> getDirtyContactIds(@Nullable final JSONObject oldContactVersions,
                                               @NonNull final JSONObject newContactVersions) {
        final Set<Long> listAllDirtyContactsId = new HashSet<>();
        // Only keys of the new snapshot are visited, so IDs found only in the old snapshot
        // (deleted contacts) never appear in the result.
        Iterator<String> contactsIterator = newContactVersions.keys();

        while (contactsIterator.hasNext()) {
            String contactId = contactsIterator.next();
            // The key comes from this object, so the fallback -1 applies only when its value
            // cannot be read as an int.
            Integer latestContactVersion = newContactVersions.optInt(contactId, -1);
            // With no earlier snapshot, every key is dirty: {"5":3,"9":1} gives {5, 9}.
            if (oldContactVersions == null) {
                // Only keys made of digits are parsed as Long; any other key is logged and
                // dropped.
                if (TextUtils.isDigitsOnly(contactId)) {
                    listAllDirtyContactsId.add(Long.valueOf(contactId));
                } else {
                    LogManager.logger.warn("BuddyList:getDirtyContactsIds " + "-- something wrong. contact id is not an integer. contactId = " + contactId);
                }
                continue;
            }
            // A contact absent from the old snapshot is new and therefore dirty.
            if (!oldContactVersions.has(contactId)) {
                if (TextUtils.isDigitsOnly(contactId)) {
                    listAllDirtyContactsId.add(Long.valueOf(contactId));
                } else {
                    LogManager.logger.warn("BuddyList:getDirtyContactsIds " + "-- something wrong. contact id is not an integer. contactId = " + contactId);
                }
                continue;
            }

            Integer oldContactVersion = oldContactVersions.optInt(contactId, -1);
            // Only a strict rise counts: old 4 and new 5 is dirty, but old 5 and new 5 or new 4 is
            // skipped, so a lower total is never reported.
            if (latestContactVersion - oldContactVersion > 0) {
                if (TextUtils.isDigitsOnly(contactId)) {
                    listAllDirtyContactsId.add(Long.valueOf(contactId));
                } else {
                    LogManager.logger.warn("BuddyList:getDirtyContactsIds " + "-- something wrong. contact id is not an integer. contactId = " + contactId);
                }
            }
        }

        return listAllDirtyContactsId;
    }

    @Nullable
    public static JSONObject loadContactVersions() {
        // Returns null when nothing is stored under the key, and also when the stored text is not
        // valid JSON, because the exception is caught here.
        SharedPreferences preferences = KandyApplication.getInstance().getStartPreferences();
        JSONObject loadJSONVersions = null;
        try {
            String string = preferences.getString("contacts_version_json_key", null);
            if (string != null) loadJSONVersions = new JSONObject(string);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loadJSONVersions;
    }

    @NonNull
    public static JSONObject obtainContactVersionMap() {
        // Without READ_CONTACTS the empty object is returned, and getDirtyContactIds on it yields
        // an empty set.
        if (!PermissionUtils.hasPermission(Manifest.permission.READ_CONTACTS)) {
            LogManager.logger.error("ContactSyncHelper:getContactVersionsMapFromAB " + "no READ_CONTACTS permission");
            return new JSONObject();
        }

        HashMap<String, Integer> map = new HashMap<>();

        ContentResolver contentResolver = KandyApplication.getInstance().contentResolver;
        if (contentResolver == null) {
            LogManager.logger.info("ContactsManager:obtainContactChangeTimeMap " + "content resolver is null !!! can't get contacts");
            return new JSONObject();
        }

        Cursor cursor = null;
        try {
            // Projects only contact ID and version for every raw contact, with no selection or
            // sort order.
            cursor = contentResolver.query(RawContacts.CONTENT_URI, new String[]{
                RawContacts.CONTACT_ID,
                RawContacts.VERSION
            }, null, null, null);

            // Column indexes are looked up once, before the row loop.
            int contactIdIndex = cursor.getColumnIndex(RawContacts.CONTACT_ID);
            int contactVersionIndex = cursor.getColumnIndex(RawContacts.VERSION);
            while (cursor.moveToNext()) {
                int contactId = cursor.getInt(contactIdIndex);
                int contactVersion = cursor.getInt(contactVersionIndex);
                // Versions of all raw contacts are summed so that an edit to any of them raises the total.
                Integer previousVersion = map.get(String.valueOf(contactId));
                // Raw contacts (contact 7, version 2) and (contact 7, version 3) give "7":5.
                map.put(String.valueOf(contactId), previousVersion == null ? contactVersion : previousVersion + contactVersion);
            }
        } finally {
            // Runs even when reading a row throws, so the cursor is always released.
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        // Keys are decimal strings, so they pass the digit check in getDirtyContactIds.
        return new JSONObject(map);
    }
}
