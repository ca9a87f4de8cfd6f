package com.talsatix.ui.layout;

import android.content.Context;
import android.util.AttributeSet;

import com.talsatix.ui.layout.toolbar.ContactToolbarMode;

/**
 * Contact toolbar layout used in the buddy list.
 */
public class BuddyListContactToolbarLayout extends ContactToolbarLayout {
    public BuddyListContactToolbarLayout(Context context) {
        super(context);
    }

    public BuddyListContactToolbarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BuddyListContactToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void createToolbar() {
        // Builds a buddy-list toolbar with no selected address. Whether calls are allowed follows
        // the contact's app-user flag, which isOnline holds.
        this.toolbar = ContactToolbarMode.create(this.contact, null, this.contact.isOnline(), this.contactsReady, ContactToolbarMode.ContactType.BUDDY_LIST);
    }
}
