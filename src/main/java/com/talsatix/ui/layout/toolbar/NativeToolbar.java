/*
 * Toolbar mode chosen when contacts_actionMode is "native". It only swaps in the native layouts,
 * and because it does not override getItemVisibility, every item beyond MAIL, TEXT_OUT, CALL_OUT
 * and INFO stays UNKNOWN.
 */
package com.talsatix.ui.layout.toolbar;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;

import com.talsatix.GsmContact;
import com.talsatix.R;
import com.talsatix.ui.layout.ContactToolbarLayout;

public final class NativeToolbar extends ContactToolbarMode {

    public NativeToolbar(
        @Nullable GsmContact contact,
        @Nullable String address,
        boolean fringer,
        @NonNull ContactToolbarMode.ContactType contactType
    ) {
        super(contact, address, fringer, contactType);
    }

    @Override
    public final boolean isFringerToolbar() {
        return false;
    }

    @Override
    public final void populate(ContactToolbarLayout layout) {
        LayoutInflater inflater = LayoutInflater.from(layout.getContext());
        int layoutId = ContactToolbarMode.ContactType.CONTACT_INFO.equals(contactType)
                ? R.layout.ab_quick_native_contact_info_toolbar
                : R.layout.ab_quick_native_menu;
        // Existing children are removed before inflating, so only one toolbar is attached at a
        // time.
        layout.removeAllViews();
        inflater.inflate(layoutId, layout, true);
    }
}
