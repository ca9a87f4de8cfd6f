/*
 * Turns presence notifications into PresenceApplicationListener calls. Each notification first
 * fetches the listener from PresenceService, and the notification is dropped if no listener is
 * set. A presenceWatcher event is read into a Presence whose state comes from the service's
 * status-and-activity mapping, and it is delivered through the dispatcher's notification path. A
 * presenceListener event reporting startFailed or stopFailed becomes a failure callback on the
 * callback path. PresenceService creates and subscribes its instance of this receiver in its
 * constructor.
 */
package com.ixroto.mobile.impl.services.presence;

import com.ixroto.mobile.MessageReceiver;
import com.ixroto.mobile.NotificationData;
import com.ixroto.mobile.api.services.presence.PresenceApplicationListener;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.MobileError;

import java.util.ArrayList;

public class Presence_MessageReceiver extends MessageReceiver 
{
	private static final String TAG = "PresenceMessageReceiver";
	
        /**
         * Keys into the presenceWatcherNotificationParams sub-map; each is read with
         * getSubDataString.
         */
        private static final String presenceWatcherSubDataMainKey       = "presenceWatcherNotificationParams";
        private static final String presenceWatcherSubDataName          = "name";
        private static final String presenceWatcherSubDataActivity      = "activity";
        private static final String presenceWatcherSubDataStatus        = "status";
        private static final String presenceWatcherSubDataNote          = "note";

	/**
	 * Refreshed from the service on every notification. Dispatched runnables use the listener
	 * that was current when the notification arrived.
	 */
	private PresenceApplicationListener presenceApplicationListener;
	
        private PresenceServiceThreadDispatcher threadDispatcher;

        public Presence_MessageReceiver(String msgName) {
            super(msgName);
            threadDispatcher = PresenceServiceThreadDispatcher.getInstance();
	}
	
	public PresenceService getPresenceService(){
            return PresenceService.getInstance();
	}

	/**
	 * This method overrides implemented method from MessageReceiver abstract class
	 * Handles notifications that are received for presence of user whose presence it is interested in.
	 * 
	 * @param notification presence watcher or presence listener notification
	 */
	@Override
	public void handleNotification(NotificationData notification)
	{
            final PresenceService presenceService = getPresenceService();
            presenceApplicationListener = presenceService.getPresenceApplicationListener();
            final PresenceApplicationListener listener = presenceApplicationListener;
		
            // Without a listener the notification is discarded outright, not kept for later.
            if( presenceApplicationListener == null )
		return;
		
            if( notification.getData("eventType").equals("presenceWatcher")) {
                final Presence presence = new Presence();
                presence.setContactName(notification.getSubDataString(presenceWatcherSubDataMainKey, presenceWatcherSubDataName));

                final String userStatus = notification.getSubDataString(presenceWatcherSubDataMainKey, presenceWatcherSubDataStatus);
                String userActivity = notification.getSubDataString(presenceWatcherSubDataMainKey, presenceWatcherSubDataActivity);
                String userNote = notification.getSubDataString(presenceWatcherSubDataMainKey, presenceWatcherSubDataNote);

                // Mapping example: status "open" with activity "lunch" gives OUT_TO_LUNCH, any
                // other status with "lunch" gives OUT_TO_LUNCH_OFFLINE, and an unrecognised
                // activity falls back to CONNECTED or UNAVAILABLE.
                presence.setState(presenceService.getStateByActivityAndStatusAndNote(userActivity, userStatus, userNote));

                threadDispatcher.dispatchNotification(new Runnable() {
                public void run() {        
                    listener.onPresenceStateChanged(presence); }});
            }
            else if( notification.getData("eventType").equals("presenceListener") ) {
                // The cast checks only that the value is an ArrayList; its elements are not
                // checked, and the same list goes to whichever failure callback fires.
                final ArrayList<String> userNameCgUids = (ArrayList<String>)notification.getData("presenceEventData");

                // Only startFailed and stopFailed produce a callback; any other presenceEvent
                // value is ignored.
                if( notification.getDataString("presenceEvent").equals("startFailed") ) {
                    // The server's error text is appended to the message; for example, "timeout"
                    // gives "Start watching failed: timeout".
                    final String startErrorText = notification.getDataString("presenceEventError");
                    threadDispatcher.dispatchCallback(new Runnable() {
                    public void run() {
                        listener.startWatchFailed(new MobileError(Constants.ErrorCodes.INTERNAL_SERVER_FAILURE, "Start watching failed: " + startErrorText), userNameCgUids); }});
                }
                else if( notification.getDataString("presenceEvent").equals("stopFailed") ) {
                    final String stopErrorText = notification.getDataString("presenceEventError");
                    threadDispatcher.dispatchCallback(new Runnable() {
                    public void run() {
                        listener.stopWatchFailed(new MobileError(Constants.ErrorCodes.INTERNAL_SERVER_FAILURE, "Stop watching failed: " + stopErrorText), userNameCgUids); }});
                }
            }
	}
}
