package com.talsatix.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.talsatix.GsmContact;
import com.talsatix.GsmContact.CallType;
import com.talsatix.GsmContact.PhoneType;
import com.talsatix.KandyApplication;
import com.talsatix.PhoneContactDetail;
import com.talsatix.ContactFactory;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.db.FavoritesTable;
import com.talsatix.db.FringContactsTable;
import com.talsatix.ui.listeners.PhonesListListener;
import com.talsatix.log.LogManager;
import com.talsatix.ui.frag.PhonesListFragment;
import com.talsatix.ui.widget.CustomDialogFragment;
import com.talsatix.util.PermissionUtils;
import com.tortanor.ui.BaseKandyActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper for looking up contact items from Android's content database.
 */
public final class ContactLookupHelper {

    /**
     * Prefers the device contact id stored for an alien contact. Otherwise it resolves the contact
     * through ContactFactory and uses its id.
     */
    public static long getContactIdForUser(@NonNull final UserId userId) {
        long contactId;

        if (((FringContactsTable) KandyApplication.getInstance().getDataBase().getTable("Fring_Contacts_Table")).hasAlienContact(userId)) {
            contactId = ((FringContactsTable) KandyApplication.getInstance().getDataBase().getTable("Fring_Contacts_Table")).getDeviceContactId(userId);
        } else {
            GsmContact contact = ContactFactory.resolveContact(userId, null);
            contact.buildFromUserId(userId);
            contactId = contact.getContactId();
        }

        return contactId;
    }

    /**
     * Get device contact id for a phone number.
     *
     * @param phoneNumber Phone number to lookup.
     * @param name optional name to help narrowing down in case of ambiguous numbers
     * @return Contact id or {@link android.provider.BaseColumns#_ID} or -1 if not found.
     */
    public static long getDeviceContactIdByPhone(final String phoneNumber, @Nullable final String name) {
        // -1 is returned both when nothing matches and when READ_CONTACTS is not granted.
        long result = -1;

        if (!PermissionUtils.hasPermission(Manifest.permission.READ_CONTACTS)) {
            LogManager.logger.logInfo("ContactHelper:getDeviceContactIdByPhone no READ_CONTACTS permission");
            return result;
        }

        Uri contentUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME};
        // get android contact ID
        Cursor contactCursor = GsmContact.queryContentResolver(contentUri, projection, null, null, null);
        if (contactCursor != null) {
            // Without a name, or with no display-name match, the result is the id of the last row.
            // With a match it is the first matching row.
            while (contactCursor.moveToNext()) {
                result = contactCursor.getLong(contactCursor.getColumnIndexOrThrow(PhoneLookup._ID));

                // check if caller name is provided to make sure contact display names match
                if (name != null && name.equals(contactCursor.getString(contactCursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME)))) {
                    break;
                }
            }
            contactCursor.close();
        } else {
            LogManager.logger.logError("ContactHelper:getDeviceContactIdByPhone failed to query content resolver phoneNumber=" + phoneNumber);
        }

        return result;
    }

    /**
     * Display list of phone numbers for a contact id and execute a listener when a phone is selected.
     *
     * @param gsmContact GsmContact interface to lookup phones for.
     * @param fringOnly  If true only include fring phones, otherwise include all.
     * @param listener   Callback to execute on phone selection
     * @param fm         FragmentManager to work on.
     * @return Returns true if the dialog with phonelist is shown.
     */
    public static boolean showPhonePickerForContact(@NonNull final GsmContact gsmContact, boolean fringOnly, final PhonesListListener listener,
                                                    @NonNull final FragmentManager fm) {
        // Reloaded from the database so the picker shows the stored phone entries rather than
        // stale ones.
        gsmContact.buildFromDatabase(gsmContact.getContactId());
        ArrayList<String> phones = new ArrayList<String>();

        if (fringOnly) {
            for (PhoneContactDetail phoneContactDetail : gsmContact.getSelectedPhoneEntries()) {
                phones.add(phoneContactDetail.number);
            }
        } else {
            for (PhoneContactDetail phoneContactDetail : gsmContact.getPhoneEntries()) {
                phones.add(phoneContactDetail.number);
            }

        }
        // With zero or one number no picker is shown and false is returned, so the caller must
        // handle the single-number case itself.
        return showPhonesListIfMultiple(phones, listener, fm);
    }

    /**
     * Helper method for {@link #showPhonePickerForContact(com.talsatix.GsmContact, boolean, com.talsatix.ui.listeners.PhonesListListener, android.support.v4.app.FragmentManager)}
     */
    public static boolean showPhonesListIfMultiple(@NonNull final ArrayList<String> phones, final PhonesListListener listener, @NonNull final FragmentManager fm) {
        boolean result = false;
        // check if there are more than 1 phones, AND only then show the picker
        if (phones.size() > 1) {
            PhonesListFragment listFragment = new PhonesListFragment();
            listFragment.setChoices(phones, listener);
            listFragment.show(fm, null);
            result = true;
        }
        return result;
    }

    /**
     * Whether the phone entry at the given position belongs to a fring user.
     */
    public static boolean isContactMethodEnabled(@NonNull final GsmContact gsmContact, int position, boolean fringOnly) {
        // position indexes the fring-only list or the full list. It must match the fringOnly used
        // when the list was built, and an out-of-range position throws IndexOutOfBoundsException.
        boolean result;
        if (fringOnly) {
            PhoneContactDetail detail = gsmContact.getSelectedPhoneEntries().get(position);
            result = detail.isFringUser();
        } else {
            PhoneContactDetail detail = gsmContact.getPhoneEntries().get(position);
            result = detail.isFringUser();
        }

        return result;
    }

    /**
     * A dialog providing user with a choice of call methods to use for a contact.
     *
     * @param gsmContact The gsmContact to be called
     */
    public static void showContactMethodDialog(@NonNull final GsmContact gsmContact, @NonNull final FragmentManager fm, CustomDialogFragment.ItemClickListener listener) {
        // Keys are CallType int values, so each method appears once, and a later put with the same
        // key replaces its label.
        HashMap<Integer, String> map = new HashMap<Integer, String>();
        Context context = KandyApplication.getInstance().getAppContext();
        // Voice and video entries are offered only when the selected number matches the contact's
        // account name.
        if (gsmContact.hasSelectedNumber(gsmContact.getAccountName())) {
            map.put(CallType.FRING_VOICE_CALL.toInt(), context.getString(R.string.method_fring));
            map.put(CallType.FRING_VIDEO_CALL.toInt(), context.getString(R.string.method_video));
        }
        map.put(CallType.FRING_OUT_CALL.toInt(), context.getString(CallHelper.getFringOutLogTitleRes(gsmContact.getPrimaryPhoneNumber())));
        if (FeatureConfig.getBoolean2("featureEnable_gsmCall")) {
        map.put(CallType.GSM_VOICE_CALL.toInt(),
                context.getString(R.string.method_gsm));
        }
        FavoritesTable favoritesTable = (FavoritesTable) KandyApplication.getInstance().getDataBase().getTable("Favorites_Table");
        ArrayList<Integer> selectedItems = new ArrayList<Integer>();
        // The text entry is keyed by FRING_CHAT or TEXT_OUT, whichever the feature flags choose.
        // There is no text entry when neither applies.
        if (getCallMethodForContact(gsmContact) != null) {
            map.put(getCallMethodForContact(gsmContact).toInt(),
                    context.getString(R.string.method_text));
            if (favoritesTable.isActionInFavorites(gsmContact, getCallMethodForContact(gsmContact))) {
                selectedItems.add(getCallMethodForContact(gsmContact).toInt()); // text
            }
        }

        // selectedItems holds the keys of methods already in favorites, so the dialog can show
        // them as selected.
        if (favoritesTable.isActionInFavorites(gsmContact, CallType.FRING_VOICE_CALL)) {
            selectedItems.add(CallType.FRING_VOICE_CALL.toInt()); // fring/tortanor call
        }

        if (favoritesTable.isActionInFavorites(gsmContact, CallType.FRING_CHAT)) {
            selectedItems.add(CallType.FRING_CHAT.toInt()); // fring/tortanor chat
        }

        if (favoritesTable.isActionInFavorites(gsmContact, CallType.FRING_VIDEO_CALL)) {
            selectedItems.add(CallType.FRING_VIDEO_CALL.toInt()); // fring/tortanor video
        }

        if (favoritesTable.isActionInFavorites(gsmContact, CallType.FRING_OUT_CALL)) {
            selectedItems.add(CallType.FRING_OUT_CALL.toInt()); // fringout
        }

        if (favoritesTable.isActionInFavorites(gsmContact, CallType.GSM_VOICE_CALL)) {
            selectedItems.add(CallType.GSM_VOICE_CALL.toInt()); // gsm per minute
        }
        CustomDialogFragment myFragment = CustomDialogFragment.createForListenerWithDisabled(
                map, 100,
                listener, context.getString(R.string.buddy_select_method), selectedItems);
        myFragment.show(fm, null);
    }

    @NonNull
    public static TServiceId getServiceIdForContact(@NonNull final GsmContact gsmContact) {
        TServiceId serviceId;
        if (getCallMethodForContact(gsmContact) == CallType.FRING_CHAT) {
            if (gsmContact.isBlocked()) {
                serviceId = TServiceId.EfringGroup;
            } else {
                serviceId = TServiceId.EOFServiceId;
            }
        } else if (getCallMethodForContact(gsmContact) == CallType.TEXT_OUT) {
            serviceId = TServiceId.EfringOut;
        } else {
            serviceId = TServiceId.EServiceIdUnknown;
        }

        return serviceId;
    }

    /**
     * Returns default text action for a contact, depending on the enabled features.
     *
     * @param gsmContact GsmContact interface to determing the call action
     * @return A CallType call action to use, or null if none is available
     */
    public static CallType getCallMethodForContact(@NonNull final GsmContact gsmContact) {
        CallType callMethod;
        boolean featureEnableFringChat = FeatureConfig.getBoolean2("featureEnable_fringChat");
        boolean featureEnableSMSText = FeatureConfig.getBoolean2("featureEnable_SMSText");

        // Fring contacts prefer fring chat over SMS text. Non-fring contacts can only get TEXT_OUT
        // or null.
        if (gsmContact.isOnline()) {
            if (featureEnableFringChat) {
                callMethod = CallType.FRING_CHAT; //fring chat
            } else if (featureEnableSMSText) {
                callMethod = CallType.TEXT_OUT; //fringout text
            } else {
                callMethod = null;
            }
        } else { // !gsmContact.isFringContact()
            if (featureEnableSMSText) {
                callMethod = CallType.TEXT_OUT; //fringout text
            } else {
                callMethod = null;
            }
        }

        return callMethod;
    }

    /**
     * Resolve a contact detail to user id for this gsmContact.
     *
     * @param gsmContact     A GsmContact to read user id
     * @param contactDetails Contact detail (ie. phone number) to resolve.
     */
    public static UserId getUserIdFromContactDetail(@NonNull final GsmContact gsmContact, final String contactDetails) {
        UserId userId = null;

        PhoneContactDetail phoneContactDetail;
        // Null is returned when no phone entry matches contactDetails.
        if ((phoneContactDetail = gsmContact.findPhoneEntry(contactDetails)) != null) {
            userId = phoneContactDetail.getUserId();
        } else {
            LogManager.logger.logDebug("ContactHelper:getUserIdFromContactDetail failed to find user id for contactDetail=" + contactDetails);
        }
        return userId;
    }

    /**
     * Sets up the contact's account name and user id, adds it to the favorites
     * if it can't be updated there, and refreshes the widgets.
     *
     * @param gsmContact A GsmContact to start the action on
     */
    public static void openContactActions(@NonNull final GsmContact gsmContact, final Activity activity) {
        FavoritesTable favoritesTable = (FavoritesTable) KandyApplication.getInstance().getDataBase().getTable("Favorites_Table");

        // A rebuild from the database happens only when the user id is missing.
        if (gsmContact.getUserId() == null) {
            gsmContact.buildFromDatabase(gsmContact.getContactId());
        }

        if (!gsmContact.isOnline()) {
            // The account name is the first phone entry, falling back to the first raw phone
            // number. With neither, it is left as it was.
            if (gsmContact.getPhoneEntries().size() > 0) {
                gsmContact.setAccountName(gsmContact.getPhoneEntries().get(0).number);
            } else if (gsmContact.getPhoneNumbers().size() > 0) {
                gsmContact.setAccountName(gsmContact.getPhoneNumbers().get(0));
                // Set default his actionless favorite as an email
                if (!FeatureConfig.getBoolean2("contacts_actionlessFavoritesEnabled")) {
                gsmContact.setCallType(CallType.EMAIL);
                }
            }
            // The user id is rebuilt around the new account name and keeps its service id.
            gsmContact.setUserId(new UserId(gsmContact.getAccountName(), gsmContact.getUserId().getServiceId()));
        } else if (gsmContact.isOnline()) {
            gsmContact.getSelectedPhoneEntries();
            // A fring contact with no fring phone entries gets one made from its user id name. It
            // is shown in display form with a leading plus and typed HOME, so the account name can
            // be set below.
            if (gsmContact.getSelectedPhoneEntries().isEmpty() && (null != gsmContact.getUserId())) {
                gsmContact.addPhoneNumber(
                        CallHelper.addLeadingPlus(ContactsActionsHelper.toDisplayNumber(gsmContact.getUserId().getName())),
                        PhoneType.HOME, true, gsmContact.getUserId());
            }
            gsmContact.getSelectedPhoneEntries();
            if (!gsmContact.getSelectedPhoneEntries().isEmpty()) {
                PhoneContactDetail phoneContactDetail = gsmContact.getSelectedPhoneEntries().get(0);
                if (phoneContactDetail != null) {
                    gsmContact.setAccountName(phoneContactDetail.number);
                }
            }
        }

        // if the contact couldn't be updated in favorites, add it
        if (!favoritesTable.updateContact(gsmContact)) {
            favoritesTable.addContact(gsmContact, new FavoritesTable.ResultCallback() {
                @Override
                public void onResult(boolean result) {
                    if (!result) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On a failed add the network is disconnected. The toast appears
                                // only if no no-network dialog was shown for wifi-only mode.
                                BaseKandyActivity curActivity = (BaseKandyActivity) KandyApplication.getInstance().getRecentActivity();
                                KandyApplication.getInstance().getConnectionManager().disconnectNetwork();
                                if (!curActivity.showNoNetworkDialogIfNeeded("featureEnable_wifiOnly")) {
                                    Toast.makeText(activity, R.string.failed_add_contact, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            });
        }
        // Widgets are refreshed right away, without waiting for an asynchronous add to finish.
        CallActionHelper.updateWidgets();
    }

    /**
     * True only if some device contact matching the number has a phone row from a raw contact of
     * the listed account type. Returns false without READ_CONTACTS.
     */
    public static boolean isFringNumber(final String number) {
        boolean isFring = false;

        if (!PermissionUtils.hasPermission(Manifest.permission.READ_CONTACTS)) {
            LogManager.logger.logInfo("ContactHelper:isFringNumber no READ_CONTACTS permission");
            return isFring;
        }

        // get contact ids for this phone number
        ArrayList<Long> contactIds = new ArrayList<Long>();
        if (!PermissionUtils.hasPermission(Manifest.permission.READ_CONTACTS)) {
            LogManager.logger.logInfo("ContactHelper:getDeviceContactIdsByPhone no READ_CONTACTS permission");
        } else {
            Uri contentUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            String[] projection = new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME};
            Cursor contactCursor = GsmContact.queryContentResolver(contentUri, projection, null, null, null);
            if (contactCursor != null) {
                // Every matching contact id is collected, unlike getDeviceContactIdByPhone, which
                // returns only one.
                while (contactCursor.moveToNext()) {
                    long contactId = contactCursor.getLong(contactCursor.getColumnIndexOrThrow(PhoneLookup._ID));
                    contactIds.add(contactId);
                }
                contactCursor.close();
            } else {
                LogManager.logger.logError("ContactHelper:getDeviceContactIdByPhone failed to query content resolver phoneNumber=" + number);
            }
        }

        // check if there is a fring account
        for (Long deviceContactId : contactIds) {
            String[] FRING_ACCOUNT_TYPES = new String[]{"com.rbbn.optus.smb.sync"};
            // The contact id is a long placed directly in the clause, and the account type is
            // bound as a selection argument.
            String accountWhere = ContactsContract.Data.CONTACT_ID + " = " + deviceContactId + " AND " +
                    ContactsContract.RawContacts.ACCOUNT_TYPE + " =?";
            Cursor accountCursor = GsmContact.queryContentResolver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, accountWhere, FRING_ACCOUNT_TYPES, null);
            if (accountCursor != null) {
                if (accountCursor.moveToNext()) {
                    // has the fring account type
                    isFring = true;
                }
                accountCursor.close();
            } else {
                LogManager.logger.logError("ContactHelper:isFringNumber failed to query content resolver");
            }

            // The loop stops at the first contact that has the account, so later contacts are not
            // queried.
            if (isFring) {
                break;
            }
        }

        return isFring;
    }

    /**
     * Build Map type that can be used to display contact information by
     * adapters.
     *
     * @param nameKey    Name of the contact
     * @param phoneNum   Number
     * @param typeNum    Integer type of phone number ({@link android.provider.ContactsContract.CommonDataKinds.Phone#TYPE}) as
     *                   returned by ContentResolver queries.
     * @param contactKey Contact ID
     * @return Mapped string values of nameKey, phoneNum, typeNum, contactKey (this is how adapters will use them).
     */
    @NonNull
    public static Map<String, String> buildContactMap(final String nameKey, final String phoneNum, final int typeNum, final long contactKey) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("Name", nameKey);
        map.put("Phone", phoneNum);
        // Both the raw number and its normalized form are stored, under Phone and cleanPhone.
        map.put("cleanPhone", GsmContact.normalizePhoneNumber(phoneNum));
        // Phone.TYPE values are PhoneType's own: TYPE_MOBILE (2) is MOBILE, TYPE_CUSTOM (0) CUSTOM.
        GsmContact.PhoneType type = GsmContact.PhoneType.fromInt(typeNum);
        map.put("Type", type.toString());
        // All values are strings, so the contact id is stored in text form.
        map.put("id", Long.toString(contactKey)); // contact id
        return map;
    }

}
