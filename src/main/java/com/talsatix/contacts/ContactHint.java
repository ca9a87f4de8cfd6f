/*
 * Pairs a user id with an address-book detail; NativeContactsSyncHandler matches that detail
 * against native phone numbers and writes an email row when the detail contains "@", a phone row
 * otherwise.
 */
package com.talsatix.contacts;

import android.support.annotation.Nullable;

import com.talsatix.UserId;

public final class ContactHint
{
    private UserId userId;
    @Nullable
    protected int hintType = 0;
    protected boolean active = true;
    private String addressBookDetail;

    public final void setUserId(UserId userId)
    {
        this.userId = userId;
    }

    public final void setAddressBookDetail(String detail)
    {
        this.addressBookDetail = detail;
    }

    public final UserId getUserId()
    {
        return userId;
    }

    public final String getAddressBookDetail()
    {
        return addressBookDetail;
    }
}
