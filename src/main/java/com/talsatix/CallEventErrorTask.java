/*
 * Carries an error code and description to a CallEventListenerWrapper's callback;
 * wrapper.switcher.super() binds the task to that wrapper's switcher, whose state runSafely reads
 * on failure.
 */
package com.talsatix;

/*package*/class CallEventErrorTask extends BaseListenerSwitcher.SafeRunnable
{
	final CallEventListenerWrapper wrapper;
	final int code;
	final String description;
	
	CallEventErrorTask(CallEventListenerWrapper wrapper, int code, String description)
	{
		wrapper.switcher.super();
		this.wrapper = wrapper;
		this.code = code;
		this.description = description;
	}
	
	@Override
	public void run()
	{
		wrapper.callback.a(code, description);
	}
}
