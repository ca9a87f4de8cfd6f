/*
 * Wraps a HintsCallback for the SDK: handleEvent errors and onHints results reach callback through
 * HintsErrorDeliveryTask or HintsDeliveryTask under runSafely when switcher.canDeliver passes, and
 * are logged as failed or succeed ignores otherwise.
 */
package com.talsatix;

import com.ixroto.kandy.handlers.contact.parsers.HintsCallback;
import com.ixroto.kandy.addressbook.contact.AddressBookContact;

import java.util.List;

/*package*/final class HintsCallbackWrapper extends HintsCallback
{
	final HintsCallback callback;
	final BaseListenerSwitcher switcher;

	HintsCallbackWrapper(BaseListenerSwitcher switcher, HintsCallback callback)
	{
		this.switcher = switcher;
		this.callback = callback;
	}

	@Override
	public void handleEvent(int code, String description)
	{
		if(switcher.canDeliver(callback))
		{
			new HintsErrorDeliveryTask(this, code, description).runSafely();
		}
		else
		{
			switcher.logFailedIgnore(callback);
		}
	}

	@Override
	public void onHints(List<AddressBookContact> hints)
	{
		if(switcher.canDeliver(callback))
		{
			new HintsDeliveryTask(this, hints).runSafely();
		}
		else
		{
			switcher.logSucceedIgnore(callback);
		}
	}
}
