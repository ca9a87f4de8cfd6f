/*
 * Wraps a ProfileListResultCallback for the SDK: a profile list or an error reaches callback only
 * if switcher.canDeliver passes, each through its own task under runSafely, so SQLite or null
 * pointer failures are logged rather than thrown once the switcher is off.
 */
package com.talsatix;

import com.ixroto.kandy.api.services.profile.UserProfileInfo;
import com.ixroto.kandy.api.services.profile.ProfileListResultCallback;

import java.util.List;

/*package*/class UserProfileListWrapper extends ProfileListResultCallback
{
	final ProfileListResultCallback callback;
	final BaseListenerSwitcher switcher;

	UserProfileListWrapper(BaseListenerSwitcher switcher, ProfileListResultCallback callback)
	{
		this.switcher = switcher;
		this.callback = callback;
	}

	@Override
	public void a(List<UserProfileInfo> userProfileList)
	{
		if(switcher.canDeliver(callback))
		{
			new UserProfileListDeliveryTask(this, userProfileList).runSafely();
		}
		else
		{
			switcher.logSucceedIgnore(callback);
		}
	}

	@Override
	public void a(int code, String description)
	{
		if(switcher.canDeliver(callback))
		{
			new UserProfileListErrorDeliveryTask(this, code, description).runSafely();
		}
		else
		{
			switcher.logFailedIgnore(callback);
		}
	}

}
