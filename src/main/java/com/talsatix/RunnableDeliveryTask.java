/*
 * Runs the wrapped Runnable inside runSafely, bound to the wrapper's switcher.
 */
package com.talsatix;

/*package*/class RunnableDeliveryTask extends BaseListenerSwitcher.SafeRunnable
{
	final RunnableWrapper wrapper;

	RunnableDeliveryTask(RunnableWrapper wrapper)
	{
		wrapper.switcher.super();
		this.wrapper = wrapper;
	}

	@Override
	public void run()
	{
		wrapper.runnable.run();
	}
}
