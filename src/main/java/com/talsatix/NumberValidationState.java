/*
 * Holds the landline and mobile numbers entered during number validation, along with a valid flag
 * for each. It answers derived questions, such as which numbers are present and which are present
 * but not yet validated. Number setters and valid setters are independent of each other.
 */
package com.talsatix;

import android.support.annotation.Nullable;

public final class NumberValidationState {
    private boolean landlineValid = false;
    private boolean mobileValid = false;

    @Nullable
    private String automaticSet = null;

    @Nullable
    private String landlineNumber = null;

    @Nullable
    private String mobileNumber = null;

    public final void setLandlineNumber(@Nullable String number) {
        this.landlineNumber = number;
    }

    public final void setMobileNumber(@Nullable String number) {
        this.mobileNumber = number;
    }

    public final void setLandlineValid(boolean valid) {
        this.landlineValid = valid;
    }

    public final void setMobileValid(boolean valid) {
        this.mobileValid = valid;
    }

    /**
     * Clears only the number; isLandlineValid keeps returning the old flag until setLandlineValid
     * changes it.
     */
    public final void clearLandlineNumber() {
        this.landlineNumber = null;
    }

    public final void clearMobileNumber() {
        this.mobileNumber = null;
    }

    public final boolean isLandlineValid() {
        return landlineValid;
    }

    public final boolean isMobileValid() {
        return mobileValid;
    }

    @Nullable
    public final String getAutomaticSet() {
        return automaticSet;
    }

    public final void clearAutomaticSet() {
        this.automaticSet = null;
    }

    /** The landline is the first number of the landline-and-mobile flow, the mobile the second. */
    public final boolean hasFirstNumber() {
        return landlineNumber != null;
    }

    public final boolean hasSecondNumber() {
        return mobileNumber != null;
    }

    public final boolean hasNoNumbers() {
        return landlineNumber == null && mobileNumber == null;
    }

    /**
     * True only when a landline is set and not marked valid. For example, a number with the flag
     * false gives true, while no number gives false whatever the flag holds.
     */
    public final boolean isLandlineUnvalidated() {
        return landlineNumber != null && !landlineValid;
    }

    public final boolean isMobileUnvalidated() {
        return mobileNumber != null && !mobileValid;
    }

    /**
     * Despite the annotation, string concatenation never yields null; null fields print as the
     * text null.
     */
    @Nullable
    @Override
    public final String toString() {
        return " mLandlineNumber: " + landlineNumber +
                " mMobileNumber: " + mobileNumber +
                " mIsValidlandline: " + landlineValid +
                " mIsValidMobile: " + mobileValid +
                " mIsAutomaticSet: " + automaticSet;
    }
}
