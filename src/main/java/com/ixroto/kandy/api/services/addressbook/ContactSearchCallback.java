/*
 * Callback that receives the single ContactDetails result of searchByQuery.
 */
package com.ixroto.kandy.api.services.addressbook;

import com.ixroto.kandy.api.services.events.EventHandler;

public abstract class ContactSearchCallback extends EventHandler {
    public abstract void onResult(ContactDetails r);
}
