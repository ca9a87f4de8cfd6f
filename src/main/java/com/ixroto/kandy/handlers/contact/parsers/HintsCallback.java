/*
 * An event handler that also takes a list of hints; DomainHintsResponseHandler casts its listener
 * to this type to call onHints.
 */
package com.ixroto.kandy.handlers.contact.parsers;

import com.ixroto.kandy.api.services.events.EventHandler;
import com.ixroto.kandy.addressbook.contact.AddressBookContact;

import java.util.List;

/**
 * @hide
 */
public abstract class HintsCallback extends EventHandler {

    abstract public void onHints(List<AddressBookContact> hints);

}
