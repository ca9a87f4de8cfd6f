/*
 * Passes an error code and description to the wrapped callback's handleEvent, under the switcher
 * tied to the task by wrapper.switcher.super().
 */
package com.talsatix;

final class HintsErrorDeliveryTask extends BaseListenerSwitcher.SafeRunnable
{
	final HintsCallbackWrapper wrapper;
	final int code;
	final String description;

	HintsErrorDeliveryTask(HintsCallbackWrapper wrapper, int code, String description)
	{
		wrapper.switcher.super();
		this.wrapper = wrapper;
		this.code = code;
		this.description = description;
	}

	@Override
	public void run()
	{
		wrapper.callback.handleEvent(code, description);
	}
}
