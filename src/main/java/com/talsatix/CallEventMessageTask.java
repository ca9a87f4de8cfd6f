/*
 * Carries a MessageProgress update to a CallEventListenerWrapper's callback, under the switcher
 * bound by wrapper.switcher.super(), so failures follow that switcher's state.
 */
package com.talsatix;

import com.ixroto.kandy.api.services.chats.MessageProgress;

/*package*/class CallEventMessageTask extends BaseListenerSwitcher.SafeRunnable
{
	final CallEventListenerWrapper wrapper;
	final MessageProgress message;

	CallEventMessageTask(CallEventListenerWrapper wrapper, MessageProgress message)
	{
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
