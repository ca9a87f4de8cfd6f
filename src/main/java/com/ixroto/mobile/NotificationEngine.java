package com.ixroto.mobile;

import com.ixroto.mobile.api.utilities.Constants.LogLevel;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.impl.utilities.concurency.ThreadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton hub that routes messages to handlers by topic name. It also turns network and
 * websocket status changes into local events on the same topics.
 */
public class NotificationEngine implements NetworkStatusListener, NotificationListener {
	
	private static NotificationEngine instance;
	private static final String TAG = "NotificationManager.NotificationEngine";
	private NotificationComponent notificationComponent;
	private TopicMessageReceiver pushMessageReceiver; 
	private HashMap<String, ArrayList<NotificationHandler>> receivers = new HashMap<String, ArrayList<NotificationHandler>>();
	private NetworkWatcher networkWatcher;
	private String currentIP;
	private volatile boolean started = false;
		
	/**
	 * Constructs a NotificationEngine object. 
	 */
	private NotificationEngine() {
		notificationComponent = null;
	}

	/**
	 * Returns the instance if exists else creates a new NotificationEngine instance
	 * @return NotificationEngine instance
	 */
	public static synchronized NotificationEngine getInstance() {
		if (instance == null) {
			instance = new NotificationEngine();
			// Runs only when the instance is first created, so one push receiver exists per engine
			// built here.
			instance.subscribeReceivers();
		}
		return instance;
	}
	
	/**
	 * Drops the handlers registered on the current engine. The next getInstance builds a fresh
	 * engine and subscribes its receiver again.
	 */
	static void reset() {
		instance.receivers = new HashMap();
		instance = null;
	}
	
	public static long getDisconnectedTime() {
		return NetworkWatcher.getOfflineDuration();
	}
	
	private void sendTestPing() 
	{
		notificationComponent.pingIfAlive();
	}
		
	/**
	 * Unlike getInstance, this does not call subscribeReceivers on the engine it installs.
	 */
	public static void setInstance(NotificationEngine instanceToSet) {
		// Replaces the shared instance and clears the receivers of the new one
		instance = instanceToSet;
		if (instance != null) {
			instance.receivers = new HashMap();
		}
		
	}

	/**
	 * Adds receiver object in list. 
	 * @param topicName for receiving notification.
	 * @param receiver notification receiver object
	 */
	synchronized void addReceiverToMessageList(String topicName, NotificationHandler receiver) {
		// Duplicates are not filtered: a handler added twice for one topic is called twice per
		// message.
		if (receivers.containsKey(topicName)) {
			final ArrayList<NotificationHandler> receiverList = receivers.get(topicName);
			receiverList.add(receiver);
		} else {
			ArrayList<NotificationHandler> receiverList = new ArrayList<NotificationHandler>();
			receiverList.add(receiver);
			receivers.put(topicName, receiverList);
		}
	}
	
	/**
	 * @return connected state of this engine, true when engine is connected to the server, false otherwise.
	 */
	public boolean isConnected() 
	{
		return notificationComponent.isConnected();
	}	
	
	@Override
	public void networkStatusChanged(ReachabilityStatus networkStatus) {
		LogManager.log(LogLevel.INFO, TAG, "Network status changed to: " + networkStatus);
		// The ping runs before the disconnection event is published.
		if (networkStatus == ReachabilityStatus.NotReachable) {
			// Try ping now to see if we are still alive
			sendTestPing();
		}
			
		// Notify with local event
		JSONObject notificationPayload = new JSONObject();
		JSONObject notificationMessagePayload = new JSONObject();
		try {		
			// Send local event notification
			String eventType = (networkStatus == ReachabilityStatus.NotReachable)? "internetDisConnectionEvent" : "internetConnectionEvent"; 
			notificationMessagePayload.put("eventType", eventType);
			notificationPayload.put("notificationMessage",notificationMessagePayload);

			String topicName = TopicMapper.getInstance().getTopicNameForEventType(eventType);
			NotificationData data = new NotificationData(notificationPayload);
			
			this.publishMessage(topicName, data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Only a Reachable status on a started engine triggers a reconnect. Other statuses publish
		// the event and stop there.
		if (started && networkStatus == ReachabilityStatus.Reachable) {
			notificationComponent.connect();
		}
	}

	@Override
	public void onMessageReceived(String message) {
		LogManager.log(LogLevel.INFO, TAG, "Received Message: " + message);
		
		String topicName;
		NotificationData data;
		try {
			JSONObject json  = new JSONObject(message);
			data = new NotificationData(json);
			// The topic comes from the message's own eventType. An eventType without a mapped
			// topic drops the message below.
			String eventType = data.getDataString("eventType");
			topicName = TopicMapper.getInstance().getTopicNameForEventType(eventType);
		} catch (JSONException e) {
				LogManager.log(LogLevel.ERROR, TAG, "error in parsing received notification message : " + e.getMessage());
				return;
		}
		if(topicName != null)
		{
			// publish the data on topic
			this.publishMessage(topicName, data);
			LogManager.log(LogLevel.INFO, TAG, "broadcast sent with Topic name : " + topicName);
		}
		else
		{
			LogManager.log(LogLevel.ERROR, TAG, "TopicName not found for given EventType");
			return;
		}
		
	}

	@Override
	public void onNotificationStatusChanged(NotificationComponent component, NotificationState state) {

		LogManager.log(LogLevel.TRACE, TAG, "Notification Engine status changed to " + state);

		// if websocket is connected, check if user's ip is changed or not. If change detected then send local notification. 
		if (state == NotificationState.CONNECTED) {
			String newIp = NetworkWatcher.getLocalIpAddress();
			// The first CONNECTED state only records the address as a baseline, so no
			// activeNetworkChanged event is sent for it.
			if (currentIP == null) {
				currentIP = newIp;
			}
			if (!currentIP.equals(newIp)) {
				LogManager.log(LogLevel.INFO, TAG, "Sending ip change notification " + currentIP + " -> " + newIp);
				currentIP = newIp;

				JSONObject notificationPayload = new JSONObject();
				JSONObject notificationMessagePayload = new JSONObject();
				try {
					// Send local event notification
					notificationMessagePayload.put("eventType", "activeNetworkChanged");
					notificationPayload.put("notificationMessage",notificationMessagePayload);

					String topicName = TopicMapper.getInstance().getTopicNameForEventType("activeNetworkChanged");
					NotificationData data = new NotificationData(notificationPayload);

					this.publishMessage(topicName, data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Notify with local event
		if (state == NotificationState.FAILED) {
			// Send goneNotification local event
			JSONObject notificationPayload = new JSONObject();
			JSONObject notificationMessagePayload = new JSONObject();
			try {
				notificationMessagePayload.put("eventType", "gone");
				notificationPayload.put("notificationMessage",notificationMessagePayload);

				String topicName = TopicMapper.getInstance().getTopicNameForEventType("gone");
				NotificationData data = new NotificationData(notificationPayload);
				
				this.publishMessage(topicName, data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}
			
		// Send websocket connection events
		JSONObject notificationPayload = new JSONObject();
		JSONObject notificationMessagePayload = new JSONObject();
		try 
		{
			// Every state that reaches this point other than DISCONNECTED, not just CONNECTED, is
			// reported as webSocketEventConnected.
			String eventType = (state == NotificationState.DISCONNECTED)? "webSocketEventDisConnected" : "webSocketEventConnected";
			notificationMessagePayload.put("eventType", eventType);
			notificationPayload.put("notificationMessage",notificationMessagePayload);

			String topicName = TopicMapper.getInstance().getTopicNameForEventType(eventType);
			NotificationData data = new NotificationData(notificationPayload);
			
			this.publishMessage(topicName, data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (!started) {
			LogManager.log(LogLevel.TRACE, TAG, "Notification engine is stopped, not reconnecting ws");
		}
		else if (networkWatcher == null || networkWatcher.getCurrentReachabilityStatus() == ReachabilityStatus.NotReachable) {
			LogManager.log(LogLevel.TRACE, TAG, "Network is not reachable, not reconnecting ws");
		}
		else {
			if (state == NotificationState.DISCONNECTED) {
				notificationComponent.connect();
			}
		}

	}

	/**
	 * publish notification from NotificationEngine for particular topic
	 * Notification will be sent to the receivers for specific topicName
	 *
	 * @param topicName for given notification,
	 * @param notificationPayload data
	 */
	public void publishMessage(String topicName, NotificationData notificationPayload) {
		final ArrayList<NotificationHandler> list;
		synchronized (this) {
			// A topic with no registered handlers, including a null topic from the mapper, is logged
			// and dropped.
			if(!(receivers.containsKey(topicName))) {
				LogManager.log(LogLevel.ERROR, TAG, "TopicName : "+topicName+" :: Not Found!!");
				return;
			}
			list = new ArrayList<NotificationHandler>(receivers.get(topicName));
		}
		// This iterates a copy, so a handler that adds or removes receivers for the same topic
		// inside handleNotification does not change the current delivery.
		final Iterator<?> receiverItr = list.iterator();
		while (receiverItr.hasNext()) {
			final NotificationHandler receiverObject = (NotificationHandler) receiverItr.next();
			receiverObject.handleNotification(notificationPayload);
		}		
	}

	/**
	 * Removes receiver object in list. 
	 * @param topicName for receiving notification.
	 * @param receiver notification receiver object
	 */
	synchronized void removeReceiverFromMessageList(String topicName, NotificationHandler receiver) {
		if (receivers.containsKey(topicName)) {
			final ArrayList<NotificationHandler> receiverList = receivers.get(topicName);
			// Removes only the first matching entry. The list stays in the map even when it
			// becomes empty.
			receiverList.remove(receiver);
		} else {
			LogManager.log(LogLevel.ERROR, TAG, "Topic Not Found..\nCould not be removed!!");
		}
	}

	boolean start() {	
		LogManager.log(LogLevel.INFO, TAG, "Starting Notification Engine");
		// A second start still asks the existing component, once created, to connect but reports false.
		if (started) {
			LogManager.log(LogLevel.WARNING, TAG, "Notification Engine already started");
			if (notificationComponent != null) {
				notificationComponent.connect();
			}
			return false;
		}
		// The flag is set at call time; the components change on the dispatch thread. The null
		// checks below stop repeated dispatches from building a second component or watcher.
		started = true;
		ThreadManager.getInstance().dispatch(new Runnable() {
			@Override
			public void run() {
				if (notificationComponent == null) {
					notificationComponent = new NotificationComponent(NotificationEngine.this);
					notificationComponent.connect();
				}
				if (networkWatcher == null) {
					networkWatcher = new NetworkWatcher(NotificationEngine.this);
				}
				LogManager.log(LogLevel.INFO, TAG, "Notification Engine started");
			}
		});
		return true;
	}	
	
	boolean stop() {
		LogManager.log(LogLevel.INFO, TAG, "Stopping Notification Engine");
		if (!started) {
			LogManager.log(LogLevel.WARNING, TAG, "Notification Engine already stopped");
			return false;
		}
		
		started = false;
		ThreadManager.getInstance().dispatch(new Runnable() {
			@Override
			public void run() {
				if (notificationComponent != null) {
					notificationComponent.disconnect();
					// Nulling both lets the next start create and connect a new component and
					// watcher.
					notificationComponent = null;
				}
				if (networkWatcher != null) {
					networkWatcher.dispose();
					networkWatcher = null;
				}
				LogManager.log(LogLevel.INFO, TAG, "Notification Engine stopped");
			}	
		});
		return true;
	}
	
	/**
	 * Each call creates and subscribes another receiver. getInstance calls it once per engine.
	 */
	public void subscribeReceivers() {
		pushMessageReceiver = new TopicMessageReceiver("spidr_push_notification", this);
		pushMessageReceiver.subscribe();
	}
}
