/*
 * Contact model whose data is read from the app's FringContactsTable and AlienContactsPhonesTable,
 * extending GsmContact. buildFromDatabase fills it by device contact id and buildFromUserId fills
 * it by user id. Both read one cursor row, load the phone rows, read the sync flag through
 * initFromCursor and set the shared built flag so later build calls return at once. getName
 * chooses a display string from the profile record, the stored name, the description or the user
 * id. updateDeviceContactId and refreshFringRecord later revise the contact id and name from the
 * device address book or a refreshed profile.
 */
package com.talsatix;

import android.Manifest;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.talsatix.db.AlienContactsPhonesTable;
import com.talsatix.db.FringContactsTable;
import com.talsatix.dto.ContactDTO;
import com.talsatix.helpers.CallHelper;
import com.talsatix.util.PermissionUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class represents an non native contact.
 */
public final class AlienContact extends GsmContact {
    protected String imageUrl;
    /**
     * Returned by getNetworkType; set by setSourceType or, in buildFromUserId, parsed from the
     * data_2 column.
     */
    private ContactDTO.ContactSource sourceType;
    protected String description;
    /**
     * Written through setDeviceContactId and carried over by copy; the build methods and
     * updateDeviceContactId write contactId, not this field.
     */
    private long deviceContactId;
    private String data;
    private int hintType;
    /**
     * Defaults to true; buildFromUserId replaces it with the value parsed from the data_6 column.
     */
    private boolean allowInvite = true;
    /**
     * Stays UNKNOWN until buildFromUserId converts data_5 through ContactSubBrand.fromInt or a
     * caller sets it.
     */
    private ContactDTO.ContactSubBrand subBrandType = ContactDTO.ContactSubBrand.UNKNOWN;


    /**
     * @return a copy made by {@link #copy()}.
     */

    @NonNull
    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public AlienContact() {
        super();
    }

    /**
     * @param contactId device contact Id
     * @param name      name of the contact
     */
    public AlienContact(final long contactId, final String name) {
        super(contactId, name);
    }

    public AlienContact(final long id, final String name, final GsmContact.CallType fringCallType, final String uid, final boolean isVisible) {
        super(id, name, fringCallType, uid, isVisible);
    }

    /**
     * Contacts created from a user id start with syncAccount true; a later build call resets it
     * from the data_4 column via initFromCursor.
     */
    public AlienContact(@NonNull final UserId userId) {
        super(userId);

        syncAccount = true;
    }

    public AlienContact(final UserId userId, final String name) {
        super(userId, name);

        syncAccount = true;
    }

    /**
     * Same as the three-argument form with isVisible set to true.
     */
    public AlienContact(final String userId, final int visible) {
        super(userId, visible, true);
    }

    public AlienContact(final String userId, final int visible, final boolean isVisible) {
        super(userId, visible, isVisible);
    }

    public final String getImageUrl() {
        return imageUrl;
    }

    public final void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public final ContactDTO.ContactSource getNetworkType() {
        return sourceType;
    }

    public final void setSourceType(final ContactDTO.ContactSource sourceType) {
        this.sourceType = sourceType;
    }

    public final void setDescription(final String description) {
        this.description = description;
    }

    /**
     * @return the device contact ID
     */
    public final long getDeviceContactId() {
        return deviceContactId;
    }

    public final void setDeviceContactId(final long deviceContactId) {
        this.deviceContactId = deviceContactId;
    }

    @Nullable
    @Override
    public final String getName() {
        // Uses the first usable source in a fixed order: the profile name (only with the
        // profile-name-sync feature on), then the stored displayName formatted as a number, then
        // description, then the user id formatted as a number; if none applies, the null or empty
        // displayName is returned.
        String name = null;
        if (FeatureConfig.getBoolean2("feature_enable_profile_name_sync") &&
                fringRecord != null && !TextUtils.isEmpty(fringRecord.getUserProfileName())) {
            name = fringRecord.getUserProfileName();
            // The profile name is also cached in displayName, so it becomes the source for the
            // next branch when the flag is off or the profile name is missing on a later call.
            displayName = name;
            return displayName;
        }

        if (!TextUtils.isEmpty(displayName)) {
            // The stored name goes through normalizeNumber and getDisplayNumber before being
            // returned, unlike the profile name above.
            return CallHelper.getDisplayNumber(normalizeNumber(displayName));
        }

        if (!TextUtils.isEmpty(description)) {
            return description;
        }

        if (userId != null) {
            String number = normalizeNumber(userId.getName());
            return CallHelper.getDisplayNumber(number);
        }
        return displayName;
    }

    public final void setData(final String data) {
        this.data = data;
    }

    public final String getData() {
        return this.data;
    }

    public final boolean isAllowInvite() {
        return allowInvite;
    }

    public final void setAllowInvite(final boolean allowInvite) {
        this.allowInvite = allowInvite;
    }

    public final ContactDTO.ContactSubBrand getSubBrandType() {
        return subBrandType;
    }

    public final void setSubBrandType(final ContactDTO.ContactSubBrand subBrandType) {
        this.subBrandType = subBrandType;
    }

    @NonNull
    @Override
    public final GsmContact copy() {
        // Beyond what copyInto sets, only phoneEntries, sourceType and deviceContactId are
        // assigned here.
        final AlienContact another = new AlienContact();

        super.copyInto(another);

        // Assigns the same reference, so the copy and the original share one phone-entry object
        // instead of each holding its own.
        another.phoneEntries = phoneEntries;
        another.sourceType = sourceType;
        another.deviceContactId = deviceContactId;

        return another;
    }

    @Override
    public final boolean buildFromDatabase(final long contactId) {
        // Returns true at once when already built, whether by an earlier build call or by
        // markBuilt.
        if (built) {
            LogManager.debug("AlienContact: buildFromDB " + contactId + " already built");
            return true;
        }

        final FringContactsTable fringContactsTable = (FringContactsTable) KandyApplication.getInstance().getDataBase().getTable("Fring_Contacts_Table");

        final Cursor c = fringContactsTable.queryByDeviceContactId(contactId);
        // false is returned only when the query yields no cursor; a cursor with no rows still
        // marks the contact built and returns true.
        if (c == null) {
            return false;
        }

        if (c.moveToFirst()) {
            final String Id = c.getString(c.getColumnIndex("user_id"));
            final String alienDisplayName = c.getString(c.getColumnIndex("data_1"));
            description = c.getString(c.getColumnIndex("contact_description"));
            imageUrl = c.getString(c.getColumnIndex("contact_image_url"));

            this.contactId = contactId;

            // A user_id that fails to parse is logged and leaves userId null; building goes on
            // with that null id for the profile record and the phone numbers.
            UserId userId = null;
            try {
                userId = new UserId(Id);
            } catch (Exception e) {
                LogManager.warn("AlienContact:buildFromDB faild to parse userId exception : " + e.getStackTrace());
                e.printStackTrace();
            }

            this.userId = userId;
            // The display name comes from data_1 here, whereas buildFromUserId takes it from
            // contact_description.
            this.displayName = alienDisplayName;

            fringRecord = new UserProfile(userId);

            FringContactsTable.readProfile(fringRecord, c);

            final AlienContactsPhonesTable alienContactsTable = (AlienContactsPhonesTable) KandyApplication.getInstance().getDataBase().getTable("Alien_Contacts_Phones_Table");
            // Phone rows are keyed by the table id, recovered by inverting the -(id + 1) mapping
            // of buildFromUserId: contactId -5 gives -(-5 + 1) = 4.
            final ArrayList<PhoneContactDetail> phones = alienContactsTable.getPhonesByContactId((int) -(contactId + 1));

            setPhoneNumbers(phones, userId);

            initFromCursor(c);
        }
        c.close();

        // Set even when no row matched, so later calls return early instead of querying again.
        built = true;
        return true;
    }

    /**
     * Builds this contact from the Fring contacts table entry of the given user.
     *
     * @param userId The unique {@link UserId} value.
     * @return always true.
     */
    @Override
    public final boolean buildFromUserId(@NonNull final UserId userId) {
        if (built) {
            LogManager.debug("AlienContact: buildFromDB " + userId.getName() + " already built");
            return true;
        }
        final FringContactsTable fringContactsTable = (FringContactsTable) KandyApplication.getInstance().getDataBase().getTable("Fring_Contacts_Table");
        final Cursor c = fringContactsTable.queryByUserId(userId);
        if (c.moveToFirst()) {
            final String alienDisplayName = c.getString(c.getColumnIndex("contact_description"));

            // like the AlienPhones table id .
            final int alienTableID = c.getInt(c.getColumnIndex("_id"));
            // Maps the table row id to a negative contact id, e.g. _id 4 becomes -5; adding 1
            // first keeps _id 0 from mapping to 0.
            contactId = -(alienTableID + 1);

            final String src = c.getString(c.getColumnIndex("data_2"));
            if (null != src) {
                // Enum.valueOf needs the stored text to equal a ContactSource constant name
                // exactly; a null column leaves sourceType unchanged.
                sourceType = ContactDTO.ContactSource.valueOf(src);
            }

            displayName = alienDisplayName;

            final AlienContactsPhonesTable alienContactsTable = (AlienContactsPhonesTable) KandyApplication.getInstance().getDataBase().getTable("Alien_Contacts_Phones_Table");
            // Unlike buildFromDatabase, the raw _id is passed here without the negative mapping.
            final ArrayList<PhoneContactDetail> phones = alienContactsTable.getPhonesByContactId(alienTableID);

            setPhoneNumbers(phones, userId);

            initFromCursor(c);

            final int subBrandTypeValue = c.getInt(c.getColumnIndex("data_5"));
            final String allowInviteValue = c.getString(c.getColumnIndex("data_6"));
            // Stored as "true"/"false"; "1" also means true, any other stored value gives false.
            final boolean allowInvite = "true".equals(allowInviteValue) || "1".equals(allowInviteValue);
            final int isDeletedValue = c.getInt(c.getColumnIndex("data_7"));
            // A data_7 value of 1 makes the contact visible; any other value hides it.
            final boolean isVisible = isDeletedValue == 1 ? true : false;

            // The profile record is read only when either profile-sync feature is on; otherwise
            // fringRecord keeps whatever value it already had.
            if (FeatureConfig.getBoolean2("feature_enable_profile_image_sync") ||
                    FeatureConfig.getBoolean2("feature_enable_profile_name_sync")) {
                final UserProfile fringRecord = new UserProfile(userId);
                FringContactsTable.readProfile(fringRecord, c);
                setFringRecord(fringRecord);
            }

            this.subBrandType = ContactDTO.ContactSubBrand.fromInt(subBrandTypeValue);
            this.allowInvite = allowInvite;
            this.setVisible(isVisible);
        } else {
            // With no row found, the contact keeps its earlier fields but is still marked built
            // below.
            LogManager.debug("AlienContact:buildFromDB didnt find user for userId=" + userId);
        }

        // Falls back to the native contact name whenever no non-empty name was read, including the
        // case where no row was found.
        if (TextUtils.isEmpty(displayName)) {
            final String nativeContactName = getNativeContactName();
            if (!TextUtils.isEmpty(nativeContactName)) {
                displayName = nativeContactName;
            }
        }

        c.close();

        built = true;

        return true;
    }

    @Nullable
    @Override
    protected final String getNativeNameForNumber(final String number) {
        // A null or empty number returns null without a lookup.
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        return getAlienContactName(number);
    }

    private void initFromCursor(@NonNull final Cursor c) {
        boolean shouldSyncAccount = false;
        // A data_4 value of 1 sets syncAccount; any other value clears it, overriding the true set
        // by the UserId constructors.
        final int alienSyncTinyInt = c.getInt(c.getColumnIndex("data_4"));
        if (alienSyncTinyInt == 1) {
            shouldSyncAccount = true;
        }
        this.syncAccount = shouldSyncAccount;
    }

    public final void updateDeviceContactId() {

        // Looks up each phone number in the device address book and takes the first row whose
        // display name equals displayName exactly. Each entry can overwrite contactId, so the
        // match from the last matching entry wins.
        for (final PhoneContactDetail detail : phoneEntries) {
            final String phoneNumber = detail.number;
            final String internalDeviceContactName = displayName;
            long deviceContactIdFromAB = -1;
            // Without READ_CONTACTS the lookup is skipped for every entry, the result stays -1 and
            // contactId is left untouched.
            if (!PermissionUtils.hasPermission(Manifest.permission.READ_CONTACTS)) {
                LogManager.error("AlienCOntact::getDeviceContactIdByPhoneNumberAndName no READ_CONTACTS permission");
            } else {

                final Cursor c = this.queryContentResolver(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)),
                        new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER}, null, null, null);

                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            final long deviceContactId = c.getLong(c.getColumnIndex(ContactsContract.PhoneLookup._ID));
                            final String deviceContactName = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                            // Rows that have the number but a different name are skipped, and a
                            // null displayName never matches.
                            if (internalDeviceContactName != null && internalDeviceContactName.equals(deviceContactName)) {
                                deviceContactIdFromAB = deviceContactId;
                                break;
                            }
                        } while (c.moveToNext());
                    }
                    c.close();
                }
            }
            // Only a positive id is stored; -1 means no row matched the name.
            if (deviceContactIdFromAB > 0) {
                LogManager.debug("AlienContact:: updateDeviceContactIdFromNativeAB userid = " + this.userId + " deviceContactIdFromAB= " + deviceContactIdFromAB);
                this.setContactId(deviceContactIdFromAB);
            }
        }
    }


    @Override
    public final void loadAsync(final long queryId, final LoadCallback callback) {
        // Runs a ContactLoadTask for the given query id through executeLoad, handing the callback
        // on to it.
        executeLoad(new ContactLoadTask(queryId), callback);
    }

    @Override
    public final UserProfile refreshFringRecord() {

        // The base class returns the profile record. Its name overwrites displayName only when
        // non-empty, and its image overwrites imageUrl only when non-null.
        final UserProfile ensuredFringRecord = super.refreshFringRecord();

        final String etlName = ensuredFringRecord.getUserProfileName();
        final String userId = ensuredFringRecord.getUserId().getName();
        final Uri imageUri = ensuredFringRecord.getImageUri();

        LogManager.info("AlienContact: loadUserProfile(): userId: " + userId + " name: " + etlName);

        if (!TextUtils.isEmpty(etlName)) {
            this.displayName = etlName;
        }
        if (imageUri != null) {
            this.imageUrl = imageUri.toString();
        }

        return ensuredFringRecord;
    }

    public final void markBuilt() {
        // Makes later buildFromDatabase and buildFromUserId calls return true without reading the
        // database.
        built = true;
    }

    @NonNull
    @Override
    public final String toString() {
        // Multi-line debug dump; some labels differ from the values printed, e.g. isGroupContact
        // prints isBlocked() and isFringUser prints syncAccount.
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(String.format("Class Type: %s", getClass().getSimpleName()));
        stringBuilder.append(String.format("\nmContactImageUrl: %s", imageUrl));
        stringBuilder.append(String.format("\nmData: %s", data));
        stringBuilder.append(String.format("\nmContactDescription: %s", description));
        stringBuilder.append(String.format("\nmSource: %s", sourceType));
        stringBuilder.append(String.format("\nmAlienNativeId: %s", this.deviceContactId));
        stringBuilder.append(String.format("\nhintType: %s", hintType));
        stringBuilder.append(String.format("\nmAllowInvite: %s", allowInvite));
        stringBuilder.append(String.format("\nmSubBrandType: %s", subBrandType));
        stringBuilder.append(String.format("\nmIsBuildFromgDb: %s", built));
        stringBuilder.append(String.format("\nmDisplayName: %s", displayName));
        stringBuilder.append(String.format("\nmUserId: %s", userId));
        stringBuilder.append(String.format("\nisGroupContact: %s", isBlocked()));
        stringBuilder.append(String.format("\nisFringUser: %s", syncAccount));
        stringBuilder.append(String.format("\nmPhoneNumbers: %s", Arrays.toString(phoneEntries.toArray())));
        stringBuilder.append(String.format("\nmUserProfile: %s", fringRecord.toString()));
        stringBuilder.append(String.format("\nGSMContactData: %s", super.toString()));
        return stringBuilder.toString();
    }


}
