/*
 * Turns a notification's eventType into a topic name through TopicMapper and publishes the whole
 * notification under it. The service must be a NotificationEngine, or the cast fails.
 */
package com.ixroto.mobile;

final class TopicMessageReceiver extends MessageReceiver {

	TopicMessageReceiver(String topic, Object service) {
		super(topic, service);
	}

	@Override
	public final void handleNotification(NotificationData source) {
		String topicName = TopicMapper.getInstance().getTopicNameForEventType(source.getDataString("eventType"));
		((NotificationEngine) service).publishMessage(topicName, source);
	}

}
