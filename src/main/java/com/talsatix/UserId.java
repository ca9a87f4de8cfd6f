/*
 * Identifies a user as a name plus a TServiceId, written as text in the form "name:serviceByte".
 * The restricted flag comes from whether the service is a group service. Equality ignores the case
 * of the name and requires the same service. The hash is cached and recomputed by updateHash
 * whenever the service or the restricted flag is set. Parcels carry the name, the service, the
 * cached hash and the flag.
 */
package com.talsatix;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.comm.answer.CallException;
import com.talsatix.config.FeatureConfig;
import com.talsatix.db.GroupsTable;

import java.io.Serializable;

public class UserId implements Parcelable, Serializable {
    private String userName;
    private TServiceId serviceId;
    private int hash;
    private boolean restricted;

    public static final Parcelable.Creator<UserId> CREATOR = (Parcelable.Creator) new Parcelable.Creator() {
        @Override
        @NonNull
        public final Object createFromParcel(@NonNull final Parcel parcel) {
            return new UserId(parcel);
        }

        @Override
        @NonNull
        public final Object[] newArray(final int n) {
            return new UserId[n];
        }
    };

    // Parses "name:serviceId"; with more parts, all but the last are joined into the name.
    public UserId(@Nullable final String s) throws CallException {
        if (s == null) {
            throw new NullPointerException("Cant create a userId from a null string");
        }
        // Examples: "alice:7" gives name "alice" with ESIPServiceId, and "sip:bob:7" gives name
        // "sip:bob". "bob" alone gives an empty name, and Byte.valueOf then throws on "bob". A
        // string made only of ':' characters splits to length 0.
        final String[] split = s.split(":");
        if (split.length != 0) {
            if (split.length == 2) {
                this.userName = split[0];
            } else {
                final StringBuilder sb = new StringBuilder();
                for (int n = 0; n < split.length - 1; ++n) {
                    if (n > 0) {
                        sb.append(':');
                    }
                    sb.append(split[n]);
                }
                this.userName = sb.toString();
            }
            // Values outside the byte range make Byte.valueOf throw, and a byte that matches no id
            // maps to EServiceIdUnknown.
            this.serviceId = TServiceId.fromByte((byte) Byte.valueOf(split[split.length - 1]));
            this.setRestricted(GroupsTable.isGroupService(this.serviceId));
            this.updateHash();
            return;
        }
        throw new CallException("Cant create a userid from a the string(" + s + "). it must contain \":\"");
    }

    public UserId(final String userName, final TServiceId serviceId) {
        this.userName = userName;
        this.serviceId = serviceId;
        this.setRestricted(GroupsTable.isGroupService(serviceId));
        this.updateHash();
    }

    public final String getName() {
        return this.userName;
    }

    public final void setServiceId(final TServiceId serviceId) {
        this.serviceId = serviceId;
        this.updateHash();
    }

    public final TServiceId getServiceId() {
        return this.serviceId;
    }

    @Override
    @NonNull
    public String toString() {
        return this.userName + ":" + this.serviceId.toByte();
    }

    @Override
    public int hashCode() {
        return this.hash;
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        // An empty or null name is never equal to anything, not even to itself.
        return o != null && o instanceof UserId && !TextUtils.isEmpty(this.userName) && this.serviceId.equals(((UserId) o).serviceId) && this.userName.equalsIgnoreCase(((UserId) o).userName);
    }

    public UserId(@NonNull final Parcel parcel) {
        this.userName = parcel.readString();
        this.serviceId = parcel.readParcelable(TServiceId.class.getClassLoader());
        // The hash is taken from the parcel as written, not recomputed.
        this.hash = parcel.readInt();
        this.restricted = (parcel.readByte() == 1);
    }

    @Override
    public void writeToParcel(@NonNull final Parcel parcel, final int n) {
        parcel.writeString(this.userName);
        parcel.writeParcelable(this.serviceId, 0);
        parcel.writeInt(this.hash);
        parcel.writeByte((byte) (this.restricted ? 1 : 0));
    }

    public final boolean isTextUser() {
        // Promotion users always count as text users. Otherwise the name must not be all digits,
        // start with "+", contain "@" or be restricted. So "alice" unrestricted is true and
        // "+15551234" is false.
        return this.isPromotionUser() || (!this.userName.matches("[0-9]+") && !this.userName.startsWith("+") && !this.userName.contains("@") && !this.restricted);
    }

    public final boolean isPromotionUser() {
        for (final String s : FeatureConfig.getStringList("promotionUsersList")) {
            if (this.userName.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    public final boolean isHuntNumber() {
        // Only the part before "@" is checked, so "sales_hunt@host" is a hunt number.
        return (this.userName.contains("@") ? this.userName.split("@")[0] : this.userName).endsWith("_hunt");
    }

    public final boolean isPrivateNumber() {
        return (this.userName.contains("@") ? this.userName.split("@")[0] : this.userName).startsWith("Private Number");
    }

    public final boolean isRestricted() {
        return this.restricted;
    }

    public final void setRestricted(final boolean restricted) {
        this.restricted = restricted;
        this.updateHash();
    }

    private void updateHash() {
        if (this.userName != null) {
            // '\r' is 13, so for ESIPServiceId (7) the hash is 91 plus the lowercased name's hash.
            // Lowercasing keeps the hash consistent with equalsIgnoreCase. With a null name the
            // previous hash is kept.
            this.hash = this.serviceId.serviceId * '\r' + this.userName.toLowerCase().hashCode();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
