/*
 * Callback contract for objects that consume one NotificationData item.
 */
package com.ixroto.mobile;

/*package */interface NotificationHandler {
	void handleNotification(NotificationData source);
}
