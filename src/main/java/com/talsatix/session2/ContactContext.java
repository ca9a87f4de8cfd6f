/*
 * Holds one process-wide current contact in a static field and loads it by native contact id, by
 * user id or by phone number. Loading by id or user id skips the lookup when the held contact
 * already matches. Each such load then refreshes the held contact's record, sets its name from
 * didIn and applies any given display name. An exception during that load is logged and not
 * rethrown.
 */
package com.talsatix.session2;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.ContactFactory;
import com.talsatix.GsmContact;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.helpers.CallHelper;
import com.talsatix.log.LogManager;

public final class ContactContext {

    @Nullable
    private static GsmContact currentContact;

    public static void loadContact(UserId userId, String displayName) {
        loadContact(userId, displayName, null);
    }
    public static void loadContact(UserId userId, String displayName, String didIn) {
        // -1 means no contact id, so only the user id decides whether a lookup happens.
        loadContactInternal(userId, displayName, -1, didIn);
    }

    public static void clear() {
        currentContact = null;
    }

    public static void loadContactById(@Nullable UserId userId, long contactId) {
        loadContactInternal(userId, null, contactId, null);
    }

    private static void loadContactInternal(@Nullable UserId userId, @Nullable String displayName, long contactId, String didIn) {
        LogManager.logger.info("ContactContext:loadContact: userId: " + userId + ", displayName: " + displayName + ", contactId: " + contactId +
                ", didIn: " + didIn);

        try {
            // A contact id above -1 wins over the user id. For example, with contact 7 held,
            // contactId 7 and a different userId skip the id lookup and reload by userId.
            boolean needToLoadByContactId = contactId > -1 && (currentContact == null || (currentContact != null && currentContact.getContactId() != contactId));
            boolean needToLoadByUserId = userId != null && (currentContact == null || !currentContact.getUserId().equals(userId));

            if (needToLoadByContactId) {
                currentContact = ContactsManager.getContactByNativeId(contactId, ContactsManager.ContactBuildMode.ALWAYS);
            } else if (needToLoadByUserId) {
                currentContact = ContactsManager.getContactByUserId(userId, ContactsManager.ContactBuildMode.ALWAYS);
                currentContact.setUserId(userId);
            }

            if (currentContact != null) {
                currentContact.refreshFringRecord();

                // Runs whenever a contact is held, so a null didIn is passed on as well.
                currentContact.setFringName(didIn);

                if (displayName != null)
                    currentContact.setDisplayName(displayName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.logger.warn("ContactContext:loadContact failed to load contact");
        }
    }

    public static void setContact(@NonNull GsmContact contact) {
        // Stores a copy, so later changes to the caller's object do not reach the held contact.
        currentContact = contact.copy();
    }

    public static void loadContactByNumber(String number) {
        // The number is normalized, put into international form and resolved with an unknown
        // service id, and the result replaces the held contact without any match check.
        currentContact = ContactFactory.resolveContact(new UserId(CallHelper.getInternationalNumber(GsmContact.normalizePhoneNumber(number)), TServiceId.EServiceIdUnknown), null);
    }

    @Nullable
    public static GsmContact getContact() {
        return currentContact;
    }

    public static UserId getUserId() {
        if (currentContact != null) {
            return currentContact.getUserId();
        }

        return null;
    }
}
