/*
 * Declares the contact store: loading GSM contacts, sync state, refresh, clearing, sub-category
 * lookup and buddy lookups by id or by name. Callers register ContactEventListener objects for
 * buddy, native contact, events table, blocked list and favorites changes. EmptyContactsListener
 * lets them override only the callbacks they need, and ContactRefreshListener adds a refresh hook.
 */
package com.talsatix;

import android.support.annotation.Nullable;

import com.talsatix.contacts.ContactHint;
import com.talsatix.contacts.NativeContactsSyncHandler;

import java.util.ArrayList;
import java.util.HashMap;

public interface ContactManager {

    /**
     * The native contacts and events table callbacks receive maps of GsmContact keyed by Long.
     */
    public interface ContactEventListener {

        void onBuddyAdded(ArrayList<Buddy> buddies);

        void onBuddyChanged(ArrayList<Buddy> buddies);

        void onSyncFinished();

        void onNativeContactsUpdated(HashMap<Long, GsmContact> unnormalizedUnassignedContacts2);

        void onEventsTableUpdated(
                HashMap<Long, GsmContact> unnormalizedAssignedContacts);

        void onBlockedContactsUpdated();

        void onFavoritesTableUpdated();

    }

    /**
     * Adds onRefresh to the event callbacks, so an implementer must also supply every
     * ContactEventListener method.
     */
    interface ContactRefreshListener extends ContactEventListener {

        void onRefresh();

    }

    /**
     * The native contacts arrive grouped by a String key and then by Long id.
     */
    public void removeAlienContacts(ArrayList<ContactHint> hints,
            HashMap<String, HashMap<Long, NativeContactsSyncHandler.NativeContact>> nativecontactsMap);

    void loadGsmContacts(boolean async, boolean force);

    public boolean isSynced();

    public void refresh();

    public void addListener(ContactEventListener listener);

    public void removeListener(ContactEventListener listener);

    public String getSubCategory(GsmContact contact);

    public void clear();

    /**
     * Gives every callback an empty body; subclass it and override only the events of interest.
     */
    public class EmptyContactsListener implements ContactEventListener {

        @Override
        public void onBuddyAdded(ArrayList<Buddy> buddies) {

        }

        @Override
        public void onBuddyChanged(ArrayList<Buddy> buddies) {

        }

        @Override
        public void onSyncFinished() {

        }

        @Override
        public void onNativeContactsUpdated(
                HashMap<Long, GsmContact> unnormalizedUnassignedContacts2) {

        }

        @Override
        public void onEventsTableUpdated(HashMap<Long, GsmContact> unnormalizedAssignedContacts) {

        }

        @Override
        public void onBlockedContactsUpdated() {

        }

        @Override
        public void onFavoritesTableUpdated() {

        }

    }

    /**
     * May return null, as the annotation allows, so callers must check before iterating.
     */
    @Nullable
    public ArrayList<Buddy> getBuddies();

    // looking for contact by ID
    @Nullable
    public Buddy getBuddy(UserId id);

    // looking for contact by name
    @Nullable
    public Buddy getBuddy(String name);

}
