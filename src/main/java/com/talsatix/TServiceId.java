/*
 * Lists service kinds, each tied to a numeric id. The id round-trips through a single byte via
 * toByte and fromByte, which is the form UserId uses in text. Every id is below 128, so the byte
 * cast keeps each value exact. Parceling instead writes the ordinal, so the declaration order
 * matters.
 */
package com.talsatix;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.io.Serializable;

public enum TServiceId implements Parcelable, Serializable {
    EfringGroup(100),
    EfringGroupManagment(101),
    EServiceIdUnknown(0),
    EOFServiceId(1),
    EOFEchoServiceId(3),
    ESIPServiceId(7),
    EPBServiceId(9),
    EfringIn(19),
    EInvite(21),
    EfringOut(17),
    EMpvCall(122),
    EANServiceId(22),
    ESkype(2),
    EMediaChannelId(4),
    EGoogleTalk(5),
    EMsnMsgr(6),
    EICQServiceId(8),
    ETwitterServiceId(10),
    EYahooServiceId(12),
    EAIMServiceId(13),
    EFringUnification(14),
    EA1overIP(15),
    EFBChat(16),
    EFastVideoConf(18);

    public static final Parcelable.Creator<TServiceId> CREATOR;
    int serviceId;

    static {
        // Parcels carry the ordinal, not the service id.
        CREATOR = (Parcelable.Creator) new Parcelable.Creator() {
            @Override
            public final Object createFromParcel(@NonNull Parcel parcel) {
                // This read depends on declaration order, so inserting or reordering constants
                // changes what a written ordinal maps to.
                return TServiceId.values()[parcel.readInt()];
            }

            @Override
            @NonNull
            public final Object[] newArray(int n) {
                return new TServiceId[n];
            }
        };
    }

    TServiceId(final int serviceId) {
        this.serviceId = serviceId;
    }

    @NonNull
    public static TServiceId fromByte(final byte b) {
        // Linear scan over all constants; a byte that matches no id yields EServiceIdUnknown
        // instead of failing.
        for (final TServiceId tServiceId : values()) {
            if (tServiceId.toByte() == b) {
                return tServiceId;
            }
        }
        return TServiceId.EServiceIdUnknown;
    }

    public final byte toByte() {
        return (byte) this.serviceId;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(@NonNull final Parcel parcel, final int n) {
        parcel.writeInt(this.ordinal());
    }
}
