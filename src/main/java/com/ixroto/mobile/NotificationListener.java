/*
 * Callback contract that receives channel state changes and raw string messages.
 */
package com.ixroto.mobile;

/*package */interface NotificationListener {

	void onNotificationStatusChanged(NotificationComponent source, NotificationState data);

	void onMessageReceived(String message);
}
