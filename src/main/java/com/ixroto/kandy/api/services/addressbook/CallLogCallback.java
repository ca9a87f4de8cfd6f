/*
 * Callback that receives a list of user URIs from AddressBookCallback.fetchCallLog and inherits
 * the EventHandler members.
 */
package com.ixroto.kandy.api.services.addressbook;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.EventHandler;

import java.util.List;

public abstract class CallLogCallback extends EventHandler {
    public abstract void onCallLogLoaded(List<UserUri> call_log);
}
