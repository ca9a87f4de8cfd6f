package com.talsatix.contacts;

/**
 * Class for handling contacts update.
 */

public abstract class ContactsUpdateCallback {
    public ContactsUpdateCallback() {
    }

    /**
     * Subclasses supply the reaction to a contacts update.
     */
    public abstract void onContactsUpdated();


}
