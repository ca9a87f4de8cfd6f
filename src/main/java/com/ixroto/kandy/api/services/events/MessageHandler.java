package com.ixroto.kandy.api.services.events;

/**
 * This class serves as a base class for receiving Kandy events.
 * Kandy events will be dispatched and derived class must override handleMessage()
 * to receive special callbacks depend on Kandy the event.
 *
 */
public abstract class MessageHandler extends EventHandler
{
	/**
	 * Callback used to inform client about new Kandy event is received.
	 *
	 * @param json JSON string which contains data about new received event.
	 *
	 */
	public abstract void handleMessage(String json);
}
