package com.ixroto.mobile;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the eventType of a notification to the topic its receivers subscribe to.
 */
public final class TopicMapper {

    private static TopicMapper instance;

    private final Map<String, String> topics = new HashMap<String, String>();

    private TopicMapper() {
        // Call events from the gateway.
        for (String eventType : new String[] {"call", "respondCallUpdate", "startCallUpdate", "callCancel",
                "callEnd", "ringing", "sessionComplete", "sessionFail", "sessionProgress", "IceCandidate"}) {
            topics.put(eventType, "spidr_call");
        }
        // Registration, connection and network events, local or from the gateway.
        for (String eventType : new String[] {"gone", "registerSuccess", "registerFailure", "unregisterSuccess",
                "unregisterFailure", "registerAnonym", "unregisterAnonym", "webSocketEventConnected",
                "webSocketEventDisConnected", "webSocketEventPing", "internetConnectionEvent",
                "internetDisConnectionEvent", "activeNetworkChanged", "internalError"}) {
            topics.put(eventType, "registration");
        }
        // Application life cycle.
        for (String eventType : new String[] {"enteredBackGround", "comesForeGround", "notificationServiceStarted"}) {
            topics.put(eventType, "application");
        }
        topics.put("presenceWatcher", "spidr_presence");
        topics.put("presenceListener", "spidr_presence");
        topics.put("IM", "spidr_im");
        topics.put("IMResponse", "spidr_im");
    }

    public static synchronized TopicMapper getInstance() {
        if (instance == null) {
            instance = new TopicMapper();
        }
        return instance;
    }

    /**
     * @return the topic, or null for an unknown or null event type
     */
    public String getTopicNameForEventType(String eventType) {
        return eventType == null ? null : topics.get(eventType);
    }
}
