/*
 * Delivers a profile list to the UserProfileListWrapper's callback; the List<?> field is cast back
 * to List<UserProfileInfo> unchecked, relying on the list the wrapper supplied.
 */
package com.talsatix;

import com.ixroto.kandy.api.services.profile.UserProfileInfo;

import java.util.List;

/*package*/class UserProfileListDeliveryTask extends BaseListenerSwitcher.SafeRunnable
{
	final UserProfileListWrapper wrapper;
	final List<?> profiles;

	UserProfileListDeliveryTask(UserProfileListWrapper wrapper, List<?> profiles)
	{
		wrapper.switcher.super();
		this.wrapper = wrapper;
		this.profiles = profiles;
	}

	@Override
	public void run()
	{
		wrapper.callback.a((List<UserProfileInfo>) profiles);
	}
}
