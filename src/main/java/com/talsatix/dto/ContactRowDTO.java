/*
 * Row record linking a contact's native id, lookup key and user id to a phone number and DID. It
 * is built from a Cursor, a GsmContact or a DIDMapping, and written back with toContentValues.
 * Phone numbers set through the builder pass through CallHelper.getInternationalNumber, and
 * toContentValues adds a leading plus. equals and hashCode use the phone number when one is
 * present and object identity otherwise.
 */
package com.talsatix.dto;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.ContactFactory;
import com.talsatix.DIDMapping;
import com.talsatix.GsmContact;
import com.talsatix.UserId;
import com.talsatix.UserIdConverter;
import com.talsatix.helpers.CallHelper;

public final class ContactRowDTO {

    /**
     * The sentinel is negative, so toContentValues leaves contactNativeId out for rows that never
     * got a native id.
     */
    public static final Long UNSET_ID = Long.MIN_VALUE;
    public long nativeId = UNSET_ID;
    public String lookupKey;
    public UserId userId;
    public String phoneNumber;
    public String did;

    /**
     * Leaves every reference field null and nativeId at UNSET_ID.
     */
    private ContactRowDTO() {
        /* empty constructor for ContactRowDTO.fromContact and ContactRowDTO.fromPhoneInfo method calls */
    }

    private ContactRowDTO(@NonNull final ContactRowBuilder builder) {
        this.nativeId = builder.nativeId;
        this.lookupKey = builder.lookupKey;
        this.userId = builder.userId;
        this.phoneNumber = builder.phoneNumber;
        this.did = builder.did;
    }

    @Nullable
    public static ContactRowDTO fromContact(@Nullable final GsmContact contactDTO) {
        ContactRowDTO result = contactDTO != null ? builderFrom(contactDTO).build() : null;
        return result != null ? result : new ContactRowDTO();
    }

    @NonNull
    private static ContactRowBuilder builderFrom(@NonNull final GsmContact contactDTO) {
        ContactRowBuilder builder = new ContactRowBuilder();

        if (contactDTO.hasContactId()) {
            builder.nativeId = contactDTO.getContactId();
        }
        builder.lookupKey = contactDTO.getLookupKey();
        builder.setUserId(contactDTO.getUserId());
        if (contactDTO.getPhoneEntries() != null && contactDTO.getPhoneEntries().size() > 0
                && contactDTO.getPhoneEntries().get(0) != null) {
            String phoneNumber = GsmContact.normalizePhoneNumber(contactDTO.getPhoneEntries().get(0).number);
            if (phoneNumber != null) {
                builder.setPhoneNumber(phoneNumber);
            }
        }
        // The fallback only runs when the first phone entry gave no number.
        if (builder.phoneNumber == null && contactDTO.getUserId() != null) {
            String phoneNumber = UserIdConverter.toPhoneNumber(contactDTO.getUserId());
            if (phoneNumber != null) {
                builder.setPhoneNumber(phoneNumber);
            }
        }
        return builder;
    }

    @NonNull
    public static ContactRowDTO fromCursor(@NonNull final Cursor cursor) {
        ContactRowBuilder builder = new ContactRowBuilder();
        try {
            builder.setUserId(new UserId(cursor.getString(cursor.getColumnIndex("contactUserId"))));
        } catch (final Exception e) {
            e.printStackTrace();
        }
        if (cursor.getColumnIndex("did") > 0) {
            builder.did = cursor.getString(cursor.getColumnIndex("did"));
        }
        if (cursor.getColumnIndex("contactNativeId") > 0) {
            builder.nativeId = cursor.getLong(cursor.getColumnIndex("contactNativeId"));
        }
        if (cursor.getColumnIndex("contactLookupKey") > 0) {
            builder.lookupKey = cursor.getString(cursor.getColumnIndex("contactLookupKey"));
        }
        if (cursor.getColumnIndex("phoneNumber") > 0) {
            builder.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phoneNumber")));
        }
        return builder.build();
    }

    @NonNull
    public static ContactRowDTO fromPhoneInfo(@NonNull DIDMapping phoneInfo) {
        final String phoneNumber = phoneInfo.getPhoneNumber();
        if (TextUtils.isEmpty(phoneNumber)) {
            return new ContactRowDTO();
        }
        final GsmContact contactDTO = ContactFactory.resolveContact(phoneNumber);
        final String did = phoneInfo.getDid();
        final ContactRowDTO contactRowDTO;
        if (contactDTO == null) {
            contactRowDTO = new ContactRowDTO();
            contactRowDTO.did = did;
        } else {
            final ContactRowBuilder builder = builderFrom(contactDTO);
            builder.did = did;
            contactRowDTO = builder.build();
        }
        // This fallback assigns the raw number directly, so it skips the builder's international
        // formatting.
        contactRowDTO.phoneNumber = !TextUtils.isEmpty(contactRowDTO.phoneNumber) ? contactRowDTO.phoneNumber : phoneInfo.getPhoneNumber();
        return contactRowDTO;
    }

    @NonNull
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        if (this.nativeId >= 0) {
            values.put("contactNativeId", this.nativeId);
        }
        if (userId != null) {
            values.put("contactUserId", userId.toString());
        }
        if (lookupKey != null) {
            values.put("contactLookupKey", lookupKey);
        }
        if (phoneNumber != null) {
            values.put("phoneNumber", CallHelper.addLeadingPlus(phoneNumber));
        }
        if (did != null) {
            values.put("did", did);
        }
        return values;
    }

    @Override
    public boolean equals(final Object o) {
        if (super.equals(o)) {
            return true;
        }
        ContactRowDTO that = o instanceof ContactRowDTO ? (ContactRowDTO) o : null;
        boolean result = false;
        if (that != null) {
            if (!TextUtils.isEmpty(phoneNumber)) {
                result = phoneNumber.equals(that.phoneNumber);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return !TextUtils.isEmpty(phoneNumber) ? phoneNumber.hashCode() : super.hashCode();
    }

    public static final class ContactRowBuilder {
        long nativeId = UNSET_ID;
        String lookupKey;
        UserId userId;
        String phoneNumber;
        public String did;

        @NonNull
        public ContactRowBuilder setUserId(UserId userId) {
            this.userId = userId;
            return this;
        }

        @NonNull
        public ContactRowBuilder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = CallHelper.getInternationalNumber(phoneNumber);
            return this;
        }

        @NonNull
        public ContactRowDTO build() {
            return new ContactRowDTO(this);
        }

    }
}
