/*
 * Adapts a groups-list response for GroupManager: on success it starts a new thread that merges
 * the list into the local table through handleMyGroups and then forwards the same list to the
 * wrapped listener. A service failure, or a missing database, goes to the listener's error
 * callback, the second with code -1.
 */
package com.talsatix;

import android.support.annotation.NonNull;

import com.ixroto.kandy.api.services.group.GroupInfo;
import com.ixroto.kandy.api.services.group.GroupListCallback;
import com.talsatix.log.LogManager;

import java.util.List;

final class GroupsListLoader extends GroupListCallback
{
	final GroupManager manager;
	final GroupListCallback listener;
	
	GroupsListLoader(GroupManager manager, GroupListCallback listener)
	{
		this.manager = manager;
		this.listener = listener;
	}

	@Override
	public void a(int code, String err) 
	{
        LogManager.logger.error(GroupManager.LOG_TAG + ":getMyGroups:onRequestFailed: " + err + " code: " + code);
        if(this.listener != null)
            this.listener.a(code, err);
	}

	@Override
	public void a(@NonNull final List<GroupInfo> groups) 
	{
		new Thread(new Runnable() {
			
			@Override
			public void run()
			{
				// The database is checked on the worker thread, and the listener gets the list
				// only after handleMyGroups has finished.
				if(KandyApplication.getInstance().getDataBase() != null)
				{
					manager.handleMyGroups(groups);
		            if(listener != null)
		            {
		                listener.a(groups);
		            }
				}
				else 
				{
	                LogManager.logger.error(GroupManager.LOG_TAG + ":getMyGroups:onRequestFailed: Application.instance().getDataBase() is null");
	                if(listener != null)
	                {
	                	listener.a(-1, "Application.instance().getDataBase() is null");
	                }
				}
			}
		}).start();
		
	}
}
