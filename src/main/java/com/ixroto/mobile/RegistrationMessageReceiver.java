/*
 * Handles registration notifications by reading their eventType string and calling the matching
 * RegistrationService method on the service given to the constructor. Connect and disconnect
 * events update the stored state. Connect, ping and internet events each trigger a
 * registration-time check. Unmatched event types, including a null one, are ignored.
 */
package com.ixroto.mobile;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;

final class RegistrationMessageReceiver extends MessageReceiver {

	private final String	tag	= "RegistrationMessageReceiver";

	public RegistrationMessageReceiver(RegistrationService service) {
		super("registration", service);
	}

	@Override
	public final void handleNotification(NotificationData source) {
		String eventType = source.getDataString("eventType");

		LogManager.log(Constants.LogLevel.TRACE, tag, "Registration message event " + eventType);

		// The cast holds because the only constructor takes a RegistrationService.
		RegistrationService registrationService = (RegistrationService) service;

		if ("gone".equals(eventType)) {
			registrationService.processGoneNotification();
		}
		else if ("webSocketEventConnected".equals(eventType)) {
			registrationService.setNotificationState(NotificationStates.CONNECTED);
			registrationService.checkRegistrationTime();
		}
		else if ("webSocketEventDisConnected".equals(eventType)) {
			registrationService.setNotificationState(NotificationStates.DISCONNECTED);
		}
		else if ("webSocketEventPing".equals(eventType)) {
			registrationService.checkRegistrationTime();
		}
		else if ("internetConnectionEvent".equals(eventType)) {
			registrationService.checkRegistrationTime();
		}
		else if ("internalError".equals(eventType)) {
			// The payload under this key must be a MobileError, or the cast throws
			// ClassCastException.
			MobileError error = (MobileError) source.getData("internalErrorMobileError");
			registrationService.internalErrorReceivedFromRequest(error);
		}
	}
}
