package com.talsatix;

import com.ixroto.kandy.handlers.contact.parsers.f;
import com.ixroto.kandy.addressbook.contact.a_2;

import java.util.List;

/*package*/final class HintsCallbackWrapper extends f
{
	final f callback;
	final BaseListenerSwitcher switcher;

	/**
	 * Forwards hints and errors to the callback only while the switcher's gate allows it. Dropped
	 * calls are only logged.
	 */
	HintsCallbackWrapper(BaseListenerSwitcher switcher, f callback)
	{
		this.switcher = switcher;
		this.callback = callback;
	}

	@Override
	public void a(int code, String description)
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
	public void a(List<a_2> hints)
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
