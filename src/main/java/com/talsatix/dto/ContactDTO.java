/*
 * Serializable contact record built from a GsmContact, a native contact, a user id or a phone
 * number. The no-argument, GsmContact and native constructors set active to true and subBrand to
 * UNKNOWN. The UserId and phone constructors leave active false and subBrand null, and set the
 * source to INCOMING_EVENT. getName chooses between display name and nickname. The nested enums
 * list contact sources and numbered sub-brands.
 */
package com.talsatix.dto;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.talsatix.GsmContact;
import com.talsatix.PhoneContactDetail;
import com.talsatix.UserId;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.NativeContactsSyncHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ContactDTO implements Serializable {

    public long id;
    public String userId;
    public ArrayList<PhoneContactDetail> phoneNumbers;
    public String displayName;
    public String nickname;
    public String photoUri;
    public String label;
    public boolean isFavorite;
    public boolean isBlocked;
    public boolean incoming;
    public ContactSource source;
    public String normalizedName;
    /**
     * Defaults to true, and only the GsmContact constructors overwrite it.
     */
    private boolean visible = true;
    /**
     * Remains false for contacts created through the UserId or phone-number constructors.
     */
    private boolean active;
    private ContactSubBrand subBrand;
    /**
     * custom phone
     */
    private String customPhone;

    public ContactDTO() {
        this.active = true;
        this.subBrand = ContactSubBrand.UNKNOWN;
    }

    /**
     * Leaves phoneNumbers null, active false and subBrand null.
     */
    public ContactDTO(@NonNull UserId userId) {
        this.userId = userId.toString();
        this.source = ContactSource.INCOMING_EVENT;
        this.incoming = true;
    }

    public ContactDTO(@NonNull UserId userId, boolean isIncoming) {
        this.userId = userId.toString();
        this.source = ContactSource.INCOMING_EVENT;
        this.incoming = isIncoming;
    }

    /**
     * getPhoneEntries must not return null, since the ArrayList copy constructor needs a
     * collection. userId becomes an empty string when the contact has none, and the source comes
     * from the contact's network type.
     */
    public ContactDTO(@NonNull GsmContact contactDTO) {
        this.userId = contactDTO.getUserId() != null ? contactDTO.getUserId().toString() : "";
        this.displayName = contactDTO.getDisplayName();
        this.phoneNumbers = new ArrayList<>(contactDTO.getPhoneEntries());
        this.id = contactDTO.getContactId();
        this.incoming = contactDTO.isOnline();
        this.source = contactDTO.getNetworkType();
        this.active = true;
        this.subBrand = ContactSubBrand.UNKNOWN;
        this.visible = contactDTO.isVisible();
    }

    /**
     * Same as the constructor above, except that the source is supplied by the caller.
     */
    public ContactDTO(@NonNull GsmContact contactDTO, ContactSource source) {
        this.userId = contactDTO.getUserId() != null ? contactDTO.getUserId().toString() : "";
        this.displayName = contactDTO.getDisplayName();
        this.phoneNumbers = new ArrayList<>(contactDTO.getPhoneEntries());
        this.id = contactDTO.getContactId();
        this.incoming = contactDTO.isOnline();
        this.source = source;
        this.active = true;
        this.subBrand = ContactSubBrand.UNKNOWN;
        this.visible = contactDTO.isVisible();
    }

    /**
     * Both name fields take the native display name. userId stays null, and the phone list starts
     * empty.
     */
    public ContactDTO(@NonNull NativeContactsSyncHandler.NativeContact nativeContact) {
        this.displayName = nativeContact.displayName;
        this.nickname = nativeContact.displayName;
        this.phoneNumbers = new ArrayList<>();
        this.active = true;
        this.subBrand = ContactSubBrand.UNKNOWN;
    }

    /**
     * Builds a one-entry phone list of type PHONE tied to the given userId.
     */
    public ContactDTO(String phoneNumber, @NonNull UserId userId) {
        this.userId = userId.toString();
        this.source = ContactSource.INCOMING_EVENT;
        this.phoneNumbers = new ArrayList<>();
        this.phoneNumbers.add(new PhoneContactDetail(phoneNumber, GsmContact.PhoneType.PHONE, true, userId));
        incoming = true;
    }

    public ContactDTO(String phoneNumber, @NonNull UserId userId, boolean isIncoming) {
        this.userId = userId.toString();
        this.source = ContactSource.INCOMING_EVENT;
        this.phoneNumbers = new ArrayList<>();
        this.phoneNumbers.add(new PhoneContactDetail(phoneNumber, GsmContact.PhoneType.PHONE, true, userId));
        incoming = isIncoming;
    }

    /**
     * Falls back to the nickname only when the display name is empty, the profile-name sync
     * feature is on and the nickname is non-empty. Example: with displayName "" and nickname
     * "Sam", this returns "Sam" when the feature is on and "" when it is off.
     */
    public final String getName() {
        return TextUtils.isEmpty(displayName) && FeatureConfig.getBoolean2("feature_enable_profile_name_sync") && !TextUtils.isEmpty(nickname)
                ? nickname
                : displayName;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final ContactSubBrand getSubBrand() {
        return subBrand;
    }

    public final void setSubBrand(ContactSubBrand subBrand) {
        this.subBrand = subBrand;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setCustomPhone(String customPhone) {
        this.customPhone = customPhone;
    }

    public final String getCustomPhone() {
        return customPhone;
    }

    public enum ContactSource {
        ALIEN,
        INCOMING_EVENT,
        HIDDEN_CONTACTS,
        SHARED_CONTACTS,
        REMOTE_AB,
        MVAS_CONTACT,
        COMPATRIOT,
        GSM,
        PERSONAL_AB;

        @NonNull
        public static List<ContactSource> listExcept(@NonNull final ContactSource... sources) {
            if (sources.length == 0) {
                return new ArrayList<>(Arrays.asList(ContactSource.values()));
            }
            List<ContactSource> except = Arrays.asList(sources);
            List<ContactSource> result = new ArrayList<>();
            ContactSource[] array = ContactSource.values();
            for (ContactSource source : array) {
                if (!except.contains(source)) {
                    result.add(source);
                }
            }
            return result;
        }

        /**
         * Arrays.asList returns a fixed-size list backed by the argument array, so add and remove
         * throw.
         */
        public static List<ContactSource> list(final ContactSource... sources) {
            return Arrays.asList(sources);
        }
    }

    public enum ContactSubBrand {
        /**
         * Each value equals the constant's ordinal, and fromInt relies on that.
         */
        UNKNOWN(0), SUB_BRAND_1(1), SUB_BRAND_2(2), SUB_BRAND_3(3);

        private int value;

        ContactSubBrand(int value) {
            this.value = value;
        }

        /**
         * Indexes values() directly: fromInt(2) gives SUB_BRAND_2, and anything outside 0..3
         * throws ArrayIndexOutOfBoundsException.
         */
        public static ContactSubBrand fromInt(final int value) {
            return ContactSubBrand.values()[value];
        }

        @Override
        public final String toString() {
            return String.valueOf(value);
        }
    }
}
