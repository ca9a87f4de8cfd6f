/*
 * Wraps a GroupListCallback passed to the SDK: errors and the group list reach callback only when
 * switcher.canDeliver passes, each through a task run by runSafely; otherwise the drop is logged
 * as a failed or succeed ignore.
 */
package com.talsatix;

import com.ixroto.kandy.api.services.group.GroupInfo;
import com.ixroto.kandy.api.services.group.GroupListCallback;

import java.util.List;

/*package*/final class GroupsListWrapper extends GroupListCallback
{
	final GroupListCallback callback;
	final BaseListenerSwitcher switcher;

	GroupsListWrapper(BaseListenerSwitcher switcher, GroupListCallback callback)
	{
		this.switcher = switcher;
		this.callback = callback;
	}

	@Override
	public void a(int code, String description)
	{
		if(switcher.canDeliver(callback))
		{
			new GroupsErrorDeliveryTask(this, code, description).runSafely();
		}
		else
		{
			switcher.logFailedIgnore(callback);
		}
	}

	@Override
	public void a(List<GroupInfo> groups)
	{
		if(switcher.canDeliver(callback))
		{
			new GroupsDeliveryTask(this, groups).runSafely();
		}
		else
		{
			switcher.logSucceedIgnore(callback);
		}
	}
}
