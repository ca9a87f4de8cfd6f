package com.talsatix;

import com.ixroto.kandy.api.services.chats.m;

/*package*/class CallEventMessageTask extends BaseListenerSwitcher.SafeRunnable
{
	final CallEventListenerWrapper wrapper;
	final m message;

	CallEventMessageTask(CallEventListenerWrapper wrapper, m message)
	{
		// Binds the task to the wrapper's switcher, whose flag decides rethrow or log.
		wrapper.switcher.super();
		this.wrapper = wrapper;
		this.message = message;
	}

	@Override
	public void run()
	{
		wrapper.callback.a(message);
	}
}
