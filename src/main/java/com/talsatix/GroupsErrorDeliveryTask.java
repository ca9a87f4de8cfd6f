/*
 * Hands an error code and description to the GroupsListWrapper's callback, running under the
 * switcher bound through wrapper.switcher.super().
 */
package com.talsatix;

final class GroupsErrorDeliveryTask extends BaseListenerSwitcher.SafeRunnable
{
	final GroupsListWrapper wrapper;
	final int code;
	final String description;

	GroupsErrorDeliveryTask(GroupsListWrapper wrapper, int code, String description)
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
