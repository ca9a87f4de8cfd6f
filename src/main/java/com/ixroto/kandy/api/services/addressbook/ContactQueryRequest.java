/*
 * Query type for searchByQuery; it adds nothing to SyncedContact.
 */
package com.ixroto.kandy.api.services.addressbook;

import com.ixroto.kandy.events.model.SyncedContact;

public class ContactQueryRequest extends SyncedContact {}
