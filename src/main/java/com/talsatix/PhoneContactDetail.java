/*
 * Describes one phone number of a contact: the number as given and its normalized form, its type,
 * and whether it belongs to an app user with a known id. getUserId prefers the app user id and
 * otherwise builds an id from the normalized number with an unknown service.
 */
package com.talsatix;

import android.support.annotation.Nullable;

import com.talsatix.camera.PreviewHost;

public final class PhoneContactDetail {

    @Nullable
    public String number;
    public String rawNumber;
    public GsmContact.PhoneType type;
    boolean appUser;
    public UserId appUserId;
    PreviewHost extraDetails;

    public PhoneContactDetail(String number, GsmContact.PhoneType type, boolean appUser, UserId appUserId) {
        // number keeps the normalized form and rawNumber the input unchanged; getUserId builds its
        // fallback from the normalized value.
        this.number = GsmContact.normalizePhoneNumber(number);
        this.rawNumber = number;
        this.type = type;
        this.appUser = appUser;
        this.appUserId = appUserId;
    }

    public PhoneContactDetail(String number, GsmContact.PhoneType type, boolean appUser, UserId appUserId, PreviewHost previewHost) {
        this.number = GsmContact.normalizePhoneNumber(number);
        this.rawNumber = number;
        this.type = type;
        this.appUser = appUser;
        this.appUserId = appUserId;
        this.extraDetails = previewHost;
    }

    @Nullable
    public final UserId getUserId() {
        // Falls through when the contact is not an app user or has no id, so a new id is returned
        // instead of null.
        if (appUser && appUserId != null) {
            return appUserId;
        }

        return new UserId(number, TServiceId.EServiceIdUnknown);
    }

    public final boolean isFringUser() {
        return appUser;
    }

    @Override
    public final String toString() {
        return "PhoneContactDetail{" +
                "number='" + number + '\'' +
                ", rawNumber='" + rawNumber + '\'' +
                ", fringUserID=" + appUserId +
                ", type=" + type +
                ", isFringUser=" + appUser +
                '}';
    }
}
