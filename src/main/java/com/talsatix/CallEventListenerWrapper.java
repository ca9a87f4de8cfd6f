/*
 * Extends GroupUpdateProgressCallback so it can be given to the SDK in place of callback, and
 * routes each of its three events through switcher: when canDeliver passes, a task object runs the
 * forwarding call under runSafely; otherwise the drop is logged, progress as logIgnore, group
 * results as succeed and errors as failed.
 */
package com.talsatix;

import com.ixroto.kandy.api.services.chats.MessageProgress;
import com.ixroto.kandy.api.services.events.GroupUpdateProgressCallback;
import com.ixroto.kandy.api.services.group.GroupInfo;

/*package*/class CallEventListenerWrapper extends GroupUpdateProgressCallback
{
	final GroupUpdateProgressCallback callback;
	final BaseListenerSwitcher switcher;

	CallEventListenerWrapper(BaseListenerSwitcher switcher, GroupUpdateProgressCallback callback)
	{
		this.switcher = switcher;
		this.callback = callback;
	}

	@Override
	public void a(MessageProgress object)
	{
		if(switcher.canDeliver(callback))
			new CallEventMessageTask(this, object).runSafely();
		else
			switcher.logIgnore(callback);
	}

	@Override
	public void a(GroupInfo group)
	{
		if(switcher.canDeliver(callback))
			new CallEventGroupTask(this, group).runSafely();
		else
			switcher.logSucceedIgnore(callback);
	}

	@Override
	public void a(int errorCode, String errorDescription)
	{
		if(switcher.canDeliver(callback))
			new CallEventErrorTask(this, errorCode, errorDescription).runSafely();
		else
			switcher.logFailedIgnore(callback);
	}
}
