/*
 * Maps contact presence states to numeric wire codes, a sort rank, an image index and a localized
 * description. Each constant's code is both what fromByte and toByte convert to and from a byte
 * and the index into the two static tables filled in the static block, which compare and
 * getStatusImageId read. getDescriptionString reads string resources through the application
 * instance, so that instance must already exist.
 */
package com.talsatix;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum PresenceStatus {
    EOnLineStatus(1),
    EOffLineStatus(2),
    EBusyStatus(3),
    ENotRegestredStatus(4),
    EAway(5),
    EGsmCall(6),
    EFringCall(7),
    EInvisible(8),
    EFringOutHasCredit(20);

    /**
     * Wire code of the constant; it is also the index into both static tables.
     */
    int mValue;

    /**
     * Sort rank per code, read by compare, where a higher rank sorts earlier. Codes not set in the
     * static block, such as EInvisible's 8, keep rank 0, the same as offline.
     */
    private static int[] mValues = new int[21];
    /**
     * Also indexed by mValue, so the size must exceed the largest code (20). Only codes 1 to 7 are
     * filled here; the others keep 0.
     */
    private static int[] mResourcesId = new int[21];

    static {
        mValues[EOnLineStatus.mValue] = 6;
        mValues[EOffLineStatus.mValue] = 0;
        mValues[EBusyStatus.mValue] = 3;
        mValues[ENotRegestredStatus.mValue] = 0;
        mValues[EAway.mValue] = 2;
        mValues[EGsmCall.mValue] = 5;
        mValues[EFringCall.mValue] = 5;
        mValues[EFringOutHasCredit.mValue] = 4;

        mResourcesId[EOnLineStatus.mValue] = 0;
        mResourcesId[EOffLineStatus.mValue] = 4;
        mResourcesId[EBusyStatus.mValue] = 3;
        mResourcesId[ENotRegestredStatus.mValue] = 9;
        mResourcesId[EAway.mValue] = 2;
        mResourcesId[EGsmCall.mValue] = 8;
        mResourcesId[EFringCall.mValue] = 8;
    }

    PresenceStatus(int aValue) {
        mValue = aValue;
    }

    @NonNull
    public static PresenceStatus fromByte(final byte aStatus) {
        // A byte that matches no constant's code falls back to offline rather than null.
        PresenceStatus status = EOffLineStatus;
        for (final PresenceStatus s : PresenceStatus.values()) {
            if (s.toByte() == aStatus) {
                status = s;
                break;
            }
        }
        return status;
    }

    public final byte toByte() {
        // Every code is at most 20, so the mask keeps the full value.
        return (byte) (mValue & 0xff);
    }

    /**
     * Orders with the higher rank first and null last. Example: online has rank 6 and away has
     * rank 2, so compare(EOnLineStatus, EAway) finds 6 > 2 and returns -1, putting online first.
     */
    public static int compare(@Nullable PresenceStatus aStatusA, @Nullable PresenceStatus aStatusB) {
        if (aStatusA == null) {
            if (aStatusB == null) {
                return 0;
            } else {
                return 1;
            }
        } else if (aStatusB == null) {
            return -1;
        } else {
            int statusA = mValues[aStatusA.mValue];
            int statusB = mValues[aStatusB.mValue];

            if (statusA == statusB) {
                return 0;
            } else if (statusA < statusB) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    public final int getStatusImageId() {
        return mResourcesId[mValue];
    }

    public final String getDescriptionString() {
        Resources resourses = KandyApplication.getInstance().getAppContext().getResources();

        switch (this) {
            case EOnLineStatus:
                return resourses.getString(R.string.presence_description_online);
            case EOffLineStatus:
                return resourses.getString(R.string.presence_description_offline);
            case EGsmCall:
                return resourses.getString(R.string.presence_description_gsm);
            case EFringCall:
                return resourses.getString(R.string.presence_description_fring_call);
            case EAway:
                return resourses.getString(R.string.presence_description_away);
            case EBusyStatus:
                return resourses.getString(R.string.presence_description_busy);
            // ENotRegestredStatus, EInvisible and EFringOutHasCredit have no case of their own and
            // get the default text.
            default:
                return resourses.getString(R.string.presence_description_default);
        }
    }
}
