/*
 * Connection states that a notification channel reports to its listener.
 */
package com.ixroto.mobile;

/*package */enum NotificationState {
	DISCONNECTED, CONNECTED, FAILED
}
