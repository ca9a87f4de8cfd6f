/*
 * Passes the hints list on to the wrapped callback's onHints, casting the List<?> field back to
 * List<AddressBookContact>; the cast is unchecked and relies on HintsCallbackWrapper's argument.
 */
package com.talsatix;

import com.ixroto.kandy.addressbook.contact.AddressBookContact;

import java.util.List;

final class HintsDeliveryTask extends BaseListenerSwitcher.SafeRunnable
{
	final HintsCallbackWrapper wrapper;
	final List<?> hints;

	HintsDeliveryTask(HintsCallbackWrapper wrapper, List<?> hints)
	{
		wrapper.switcher.super();
		this.wrapper = wrapper;
		this.hints = hints;
	}

	@Override
	public void run()
	{
		wrapper.callback.onHints((List<AddressBookContact>)hints);
	}
}
