/*
 * Models a phone-book contact that can be passed between Android components as a Parcel and sorted
 * by name. writeToParcel and the Parcel constructor work as a pair and must keep the same field
 * order, and CREATOR is how the platform reaches that constructor. Name ordering is available both
 * as the NAME_ORDER constant and through the instance compare method. The instance method uses
 * only its two arguments and makes the same StringHelper call as the constant.
 */
package com.talsatix.contacts;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.UserId;
import com.talsatix.helpers.StringHelper;

import java.util.Comparator;

public class Contact
        implements Parcelable, Comparator<Contact> {

    public static final Parcelable.Creator<Contact> CREATOR
            = new Parcelable.Creator<Contact>() {
        @NonNull
        @Override
        public Contact createFromParcel(@NonNull Parcel in) {
            return new Contact(in);
        }

        @NonNull
        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    @Nullable
    public static final Comparator<Contact> NAME_ORDER = new Comparator<Contact>() {

        @Override
        public int compare(@NonNull Contact contact, @NonNull Contact contact2) {
            return StringHelper.compareIgnoreCaseNonZero(contact.name, contact2.name);
        }
    };

    public String name;
    public String phone;
    public String lookupKey;
    public long dbId;
    public boolean isHidden;
    @Nullable
    public UserId userId;

    public Contact() {
    }

    /**
     * This constructor leaves isHidden false and userId null, so describe reports the user id as
     * null until one is assigned.
     */
    public Contact(String name, String phone, String lookupKey, long dbId) {
        this.name = name;
        this.phone = phone;
        this.lookupKey = lookupKey;
        this.dbId = dbId;
        this.userId = null;
    }

    @Nullable
    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compare(@NonNull Contact o1, @NonNull Contact o2) {
        return StringHelper.compareIgnoreCaseNonZero(o1.name, o2.name);
    }

    /**
     * Builds a debug line of name, phone, database id and user id. The null branch writes a
     * literal text instead of calling toString on a null userId, which would throw.
     */
    public final String describe() {
        if (userId != null) {
            return "Name: " + this.name + ", Phone: " + this.phone +
                    ", DB Contact ID: " + Long.toString(this.dbId) +
                    ", User ID: " + this.userId.toString();
        } else {
            return "Name: " + this.name + ", Phone: " + this.phone +
                    ", DB Contact ID: " + Long.toString(this.dbId) +
                    ", User ID: null.";
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. Changing the order on either
     * side mixes up values between fields.
     */
    public Contact(@NonNull Parcel in) {
        this.name = in.readString();
        this.phone = in.readString();
        this.lookupKey = in.readString();
        this.dbId = in.readLong();
        this.userId = in.readParcelable(UserId.class.getClassLoader());
        // isHidden is written as 1 or 0, so only 1 reads back as true.
        this.isHidden = (in.readInt() == 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.phone);
        dest.writeString(this.lookupKey);
        dest.writeLong(this.dbId);
        dest.writeParcelable(this.userId, 0);
        dest.writeInt(this.isHidden ? 1 : 0);
    }
}
