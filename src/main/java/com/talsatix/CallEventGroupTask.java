/*
 * Carries a GroupInfo result to the wrapper's callback; the switcher bound by
 * wrapper.switcher.super() decides whether failures are rethrown.
 */
package com.talsatix;

import com.ixroto.kandy.api.services.group.GroupInfo;

/*package*/class CallEventGroupTask extends BaseListenerSwitcher.SafeRunnable
{
	final CallEventListenerWrapper wrapper;
	final GroupInfo group;

	CallEventGroupTask(CallEventListenerWrapper wrapper, GroupInfo group)
	{
		wrapper.switcher.super();
		this.wrapper = wrapper;
		this.group = group;
	}

	@Override
	public void run()
	{
		wrapper.callback.a(group);
	}
}
