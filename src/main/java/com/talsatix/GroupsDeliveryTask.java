/*
 * Hands the group list to the GroupsListWrapper's callback; the List<?> field is cast back to
 * List<GroupInfo> unchecked, matching the list the wrapper passes in.
 */
package com.talsatix;

import com.ixroto.kandy.api.services.group.GroupInfo;

import java.util.List;

final class GroupsDeliveryTask extends BaseListenerSwitcher.SafeRunnable
{
	final GroupsListWrapper wrapper;
	final List<?> groups;

	GroupsDeliveryTask(GroupsListWrapper wrapper, List<?> groups)
	{
		wrapper.switcher.super();
		this.wrapper = wrapper;
		this.groups = groups;
	}

	@Override
	public void run()
	{
		wrapper.callback.a((List<GroupInfo>) groups);
	}
}
