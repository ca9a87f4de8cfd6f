/*
 * Gates a plain Runnable on the switcher: run() forwards only while it is enabled and the runnable
 * is non-null; otherwise logIgnore records the skip.
 */
package com.talsatix;

/*package*/class RunnableWrapper implements Runnable
{
	final Runnable runnable;
	final BaseListenerSwitcher switcher;

	RunnableWrapper(BaseListenerSwitcher switcher, Runnable runnable)
	{
		this.switcher = switcher;
		this.runnable = runnable;
	}

	@Override
	public void run()
	{
		if(switcher.canDeliver(runnable))
			new RunnableDeliveryTask(this).runSafely();
		else
			switcher.logIgnore(runnable);
	}
}
