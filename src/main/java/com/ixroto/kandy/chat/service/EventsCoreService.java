/*
 * Sends and fetches chat data over HTTP for the signed-in user: device pending messages,
 * conversation history, deletions, typing indications and wakeup events. It also routes incoming
 * private events to the right place. Every network method first reads the user access token, and
 * some also check the device id; on a failed check they report an error code through the callback
 * and send nothing. Responses that carry messages are parsed by handler classes and then passed to
 * dispatchMessages, inherited from EventDispatcher, before the caller's callback runs. Wakeup
 * events are sent and received here, and each one is also reported to the analytics report
 * service.
 */
package com.ixroto.kandy.chat.service;

import android.text.TextUtils;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.OutgoingMessage;
import com.ixroto.kandy.api.services.chats.MessageListener;
import com.ixroto.kandy.api.services.calls.AddressType;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.KandyUser;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.services.events2.ConversationsDeletedEvent;
import com.ixroto.kandy.api.services.events2.HistoryEventsDeletedEvent;
import com.ixroto.kandy.api.services.events2.ResultHandler;
import com.ixroto.kandy.api.services.events2.StatusHandler;
import com.ixroto.kandy.api.services.events2.TypingIndicationItem;
import com.ixroto.kandy.api.session.ConnectionListener;
import com.ixroto.kandy.api.session.ConnectionState;
import com.ixroto.kandy.access.AccessImpl;
import com.ixroto.kandy.analytics.AnalyticsReport;
import com.ixroto.kandy.analytics.ClientAction;
import com.ixroto.kandy.analytics.ReportCoreService;
import com.ixroto.kandy.analytics.ReportType;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.call.core2.CallCoreService;
import com.ixroto.kandy.chat.sync.EventDispatcher;
import com.ixroto.kandy.chat.sync.callbacks.TypedItem;
import com.ixroto.kandy.chat.sync.handlers.AllConversationsWithMessagesHandler;
import com.ixroto.kandy.chat.sync.handlers.EventsResponseHandler;
import com.ixroto.kandy.chat.sync.handlers.MessagesResponseHandler;
import com.ixroto.kandy.chat.sync.handlers.PendingEventsHandler;
import com.ixroto.kandy.communication.HttpQueryBuilder;
import com.ixroto.kandy.communication.HttpRequestHelper;
import com.ixroto.kandy.communication.QueryParams;
import com.ixroto.kandy.config.SdkConfig;
import com.ixroto.kandy.event.privateevent.PrivateEvent;
import com.ixroto.kandy.event.privateevent.PrivateEventKey;
import com.ixroto.kandy.event.privateevent.WakeupPrivateItem;
import com.ixroto.kandy.response.DefaultResponseHandler;
import com.ixroto.kandy.settings.KandyGlobalSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance, built lazily by getInstance. Most overrides build query parameters from
 * the access token and hand an async request to HttpRequestHelper, so results always arrive later
 * through the callback, never as a return value.
 */
public final class EventsCoreService extends EventDispatcher {

    private static final String TAG = "KandyEventsCoreService";

    /**
     * Class Instance
     */
    private static EventsCoreService instance;


    /**
     * Private constructor for "EventsCoreService" class
     */
    private EventsCoreService() {
        KandyLog.logDebug(TAG, "initialize KandyEventsCoreService");
    }

    /**
     * The 'getInstance' method provides the ability to receive the one
     * instance of EventsCoreService class and use it's functionality.
     */
    synchronized public static EventsCoreService getInstance() {

        // getInstance is synchronized on the class, so two threads racing on the first call cannot
        // create two instances.
        if (instance == null) {
            instance = new EventsCoreService();
        }
        return instance;
    }

    /**
     * Retrieves the pending messages of this device and dispatches them.
     * See {@link VoidCallback} to get error/success status.
     */
    @Override
    public final void fetchConversations(final VoidCallback callback) {
        // A null token stops the call before any request and reports code 10510. A null callback
        // is allowed and simply gets no report.
        final String token = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (token == null) {
            KandyLog.logError(TAG, "getPendingMessages:  invalid accessToken");
            if (callback != null) {
                callback.handleEvent(10510, "invalid access token");
            }
            return;
        }

        // Pending messages are tied to this device, so a missing device id reports code 10501 and
        // no request is made.
        if (KandyCore.getInstance().getStateManager().getDeviceInfo().getDeviceId() == null) {
            KandyLog.logError(TAG, "getPendingMessages:  invalid device ID");
            if (callback != null) {
                callback.handleEvent(10501, "invalid device ID");
            }
            return;
        }

        // The query starts from the token, and this endpoint adds no other parameter.
        QueryParams params = HttpQueryBuilder.withKey(token);

        // Perform a GET request to retrieve pending messages
        HttpRequestHelper.getAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                getDevicesMessagesUrl(),
                params,
                new PendingEventsHandler(new EventsResponseHandler() {
                    @Override
                    public void handleEvents(boolean success, ArrayList<OutgoingMessage> messages) {
                        // Messages are dispatched to listeners before onResult fires, so they have
                        // already been delivered when the caller is told the fetch finished. The
                        // success flag is not passed on here.
                        EventsCoreService.this.dispatchMessages(messages);

                        if (callback != null) {
                            callback.onResult();
                        }
                    }

                    // Errors from the request or from parsing reach the caller with the code and
                    // message unchanged.
                    @Override
                    public void handleEvent(int errorCode, String errMsg) {
                        if (callback != null) {
                            callback.handleEvent(errorCode, errMsg);
                        }
                    }
                }));
    }

    /**
     * Acknowledges a single event by removing it from the pending messages of this device.
     * See {@link VoidCallback} to get error/success status.
     */
    @Override
    public final void fetchMessage(UUID eventId, VoidCallback callback) {

        // A null id reports code 2003 and makes no request.
        if (eventId == null) {
            KandyLog.logError(TAG, "ackEvent:  invalid event uuid");

            if (callback != null) {
                callback.handleEvent(2003, "invalid event uuid (null)");
            }
            return;
        }
        // get a list of items
        ArrayList<UUID> messages = new ArrayList<>(1);
        // Wraps the single id in a one-element list so it goes through the same validation and
        // DELETE as the batch method.
        messages.add(eventId);
        // Token, device id and list checks all happen inside prepareAckRequest via
        // fetchMessagesById.
        fetchMessagesById(messages, callback);
    }

    /**
     * Removes the given messages from the pending messages of this device.
     * See {@link VoidCallback} to get error/success status.
     */
    @Override
    public final void fetchMessagesById(ArrayList<UUID> eventList, VoidCallback callback) {
        // prepareAckRequest returns null only after it has already reported the error to the
        // callback, so returning here without a second report is enough.
        QueryParams params = prepareAckRequest(eventList, callback);
        if (params == null) {
            return;
        }

        // Perform a DELETE request to remove the messages
        HttpRequestHelper.deleteAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                getDevicesMessagesUrl(),
                params,
                new DefaultResponseHandler(callback));
    }

    /**
     * Marks the given messages of this device as read.
     * See {@link VoidCallback} to get error/success status.
     */
    @Override
    public final void deleteMessages(ArrayList<UUID> eventList, VoidCallback callback) {
        // Uses the same "messages" parameter and checks as the DELETE variant; only the HTTP
        // method and path differ.
        QueryParams params = prepareAckRequest(eventList, callback);
        if (params == null) {
            return;
        }

        // Perform a POST request to mark the messages as read
        HttpRequestHelper.postAsync(KandyGlobalSettings.getInstance().apiBaseUrl, SdkConfig.sdkVersion + "/devices/messages/read", params, null, new DefaultResponseHandler(callback));
    }

    /**
     * Retrieves the message history of a conversation with a contact or a group and dispatches it.
     * See {@link StatusHandler} to get error/success status.
     */
    @Override
    public final void sendMessage(UserUri destinations, int numberOfMessages, long timeStamp, final StatusHandler statusHandler) {

        // Token is checked before the destination, so with both missing the caller only sees code
        // 10510.
        String token = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (token == null) {
            KandyLog.logError(TAG, "getEventsHistory:  invalid accessToken");
            if (statusHandler != null) {
                statusHandler.handleEvent(10510, "invalid access token");
            }
            return;
        }
        // A null destination reports code 2002.
        if (destinations == null) {
            KandyLog.logDebug(TAG, "getEventsHistory:  invalid kandyRecord");
            if (statusHandler != null) {
                statusHandler.handleEvent(2002, "invalid kandyRecord");
            }
            return;
        }
        String conversationType;
        QueryParams params = HttpQueryBuilder.withKey(token);
        // A contact conversation is identified by its URI and typed "single". Any other address
        // type uses the user name and is typed "group".
        if (destinations.getType() == AddressType.CONTACT) {
            params.put("conversation_id", destinations.getUri());
            conversationType = "single";
        } else {
            params.put("conversation_id", destinations.getUserName());
            conversationType = "group";
        }
        params.put("conversation_type", conversationType);

        // Zero or a negative count leaves "number_of_records" out, so the server decides how many
        // records to return.
        if (numberOfMessages > 0) {
            params.putInt("number_of_records", numberOfMessages);
        }
        // A timestamp of 0 or less is omitted. For example, timeStamp 1700 adds "timestamp"="1700"
        // as a string.
        if (timeStamp > 0) {
            params.put("timestamp", Long.toString(timeStamp));
        }
        params.put("order", "backward"); // we need history now

        // Perform a GET request to retrieve the conversation history
        HttpRequestHelper.getAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                getConversationUrl(),
                params,
                new PendingEventsHandler(new EventsResponseHandler() {

                    // PendingEventsHandler is built here with an extra byte argument of 0, which
                    // the pending-messages fetch does not pass.
                    @Override
                    public void handleEvents(boolean success, ArrayList<OutgoingMessage> messages) {
                        // Parsed history is dispatched first. Then onStatus receives the handler's
                        // success flag, which can be false even though this callback was reached.
                        EventsCoreService.this.dispatchMessages(messages);

                        if (statusHandler != null) {
                            statusHandler.onStatus(success);
                        }

                    }

                    @Override
                    public void handleEvent(int errorCode, String errMsg) {
                        if (statusHandler != null) {
                            statusHandler.handleEvent(errorCode, errMsg);
                        }
                    }
                }, (byte) 0));
    }

    /**
     * Deletes all conversations of the user.
     * See {@link VoidCallback} to get error/success status.
     */
    @Override
    public final void cancelFetch(final VoidCallback callback) {
        // Deleting every conversation needs only the token. There is no device id or destination
        // check.
        KandyLog.logDebug(TAG, "deleteAllConversations:  ");
        String token = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (token == null) {
            KandyLog.logError(TAG, "deleteAllConversations:  invalid accessToken");
            if (callback!= null) {
                callback.handleEvent(10510, "invalid access token");
            }
            return;
        }

        // The request carries no conversation list, so the server-side scope is all of the user's
        // conversations.
        QueryParams params = HttpQueryBuilder.withKey(token);
        // Perform a DELETE request to remove all conversations
        HttpRequestHelper.deleteAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                SdkConfig.sdkVersion + "/users/messages/conversations",
                params,
                new DefaultResponseHandler(callback));
    }

    /**
     * Retrieves all conversations with their latest message and dispatches the messages.
     * See {@link ResultHandler} to get error/success status.
     */
    @Override
    public final void requestHistory(long timestamp, final ResultHandler resultHandler) {
        String token = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (token == null) {
            KandyLog.logError(TAG, "pullAllConversationsWithMessages:  invalid accessToken");
            if (resultHandler != null) {
                resultHandler.handleEvent(10510, "invalid access token");
            }
            return;
        }

        // Asking for one record per conversation makes each conversation come back with only its
        // latest message.
        QueryParams params = HttpQueryBuilder.withKey(token);
        params.putInt("number_of_records", 1);
        // A positive timestamp anchors the backward listing. Zero or less omits it.
        if (timestamp > 0) {
            params.put("timestamp", Long.toString(timestamp));
        }
        params.put("order","backward"); // we need history now

        // Perform a GET request to retrieve the conversations
        HttpRequestHelper.getAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                SdkConfig.sdkVersion + "/users/messages/conversations/wrapper",
                params,
                new AllConversationsWithMessagesHandler(new MessagesResponseHandler() {

                    @Override
                    public void handleMessages(boolean success, ArrayList<OutgoingMessage> messages, PrivateEventKey key) {
                        // The key returned by the handler is passed to resultHandler together with
                        // the success flag, after the messages are dispatched.
                        EventsCoreService.this.dispatchMessages(messages);

                        if (resultHandler != null) {
                            resultHandler.onResult(success, key);
                        }

                    }

                    @Override
                    public void handleEvent(int errorCode, String errMsg) {
                        if (resultHandler != null) {
                            resultHandler.handleEvent(errorCode, errMsg);
                        }
                    }
                }));
    }

    /**
     * The 'sendUserTypingIndication' provides the ability to send 'Typing' indication message to another
     * user or group.<br/>
     * See {@link VoidCallback} to get error/success status.
     */
    @Override
    public final void syncEvents(TypingIndicationItem typingIndicationItem, UserUri destinations, VoidCallback callback) {
        // Checks run in order: token, typing item, then destination. Each failure returns before
        // any request.
        KandyLog.logDebug(TAG, "sendUserTypingIndication: typingIndicationItem: " + typingIndicationItem + " destination: " + destinations);
        String token = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (token == null) {
            KandyLog.logError(TAG, "sendUserTypingIndication:  invalid accessToken");
            if (callback != null) {
                callback.handleEvent(10510, "invalid access token");
            }
            return;
        }

        // A null typing item reports the same code 2002 and message text as a null destination.
        if (typingIndicationItem == null) {
            KandyLog.logError(TAG, "sendUserTypingIndication:  invalid privateItem");
            if (callback != null) {
                callback.handleEvent(2002, "invalid destination");
            }
            return;
        }

        // Check user destination
        if (destinations == null) {
            KandyLog.logError(TAG, "sendUserTypingIndication:  invalid destination");
            if (callback != null) {
                callback.handleEvent(2002, "invalid destination");
            }
            return;
        }

        // The item is wrapped with its destination into a PrivateEvent whose JSON becomes the POST
        // body. getEventUrl picks the contact or group path from the destination type.
        PrivateEvent typingEvent = new PrivateEvent(destinations, typingIndicationItem);
        QueryParams query = HttpQueryBuilder.withKey(token);

        HttpRequestHelper.postAsync(KandyGlobalSettings.getInstance().apiBaseUrl, getEventUrl(destinations), query, typingEvent.toJson(), new DefaultResponseHandler(callback));
    }


    /**
     * Use this method to delete the conversations with the given destinations.
     *
     * @param destinations the contacts or groups of the conversations
     * @param callback receives the error/success status
     */

    @Override
    public final void fetchGroups(List<UserUri> destinations, final VoidCallback callback) {
        // Deletes the listed conversations in one DELETE request.
        KandyLog.logDebug(TAG, "deleteConversations:  destinations = " + destinations);

        String token = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (token == null) {
            KandyLog.logError(TAG, "deleteConversations:  invalid accessToken");
            if (callback!= null) {
                callback.handleEvent(10510, "invalid access token");
            }
            return;
        }

        // A null or empty list reports code 2002. A non-empty list still passes even if none of
        // its ids resolve.
        if (destinations == null || destinations.size() <= 0) {
            KandyLog.logError(TAG, "deleteConversations:  invalid destinations");
            if (callback!= null) {
                callback.handleEvent(2002, "invalid destinations");
            }
            return;
        }

        QueryParams params = HttpQueryBuilder.withKey(token);
        // build a response JSON
        JSONArray messages = new JSONArray();
        // Each destination contributes its URI if it is a contact, otherwise its user name. Null
        // ids are skipped, so two contacts "a" and "b" plus one group with no name yield
        // ["a","b"].
        for (UserUri item : destinations) {
            String conversationId;
            if (item.getType() == AddressType.CONTACT) {
                conversationId = item.getUri();
            } else {
                conversationId = item.getUserName();
            }
            if (conversationId != null) {
                messages.put(conversationId);
            }
        }
        // The id array is sent as a JSON string inside a query parameter, not as a request body.
        params.put("conversations", messages.toString());

        // Perform a DELETE request to remove the conversations
        HttpRequestHelper.deleteAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                getConversationUrl(),
                params,
                new DefaultResponseHandler(callback));
    }


    /**
     * Use this method to delete the given messages from the history of a conversation.
     *
     * @param eventList the ids of the messages to delete
     * @param destinations the contact or group of the conversation
     * @param callback receives the error/success status
     */

    @Override
    public final void fetchContacts(List<String> eventList, UserUri destinations, final VoidCallback callback) {
        // Deletes selected messages from one conversation's history.
        KandyLog.logDebug(TAG, "deleteHistoryEvents:  destination = " + destinations + " eventUuids = " + eventList);

        String token = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (token == null) {
            KandyLog.logError(TAG, "deleteHistoryEvents:  invalid accessToken");
            if (callback!= null) {
                callback.handleEvent(10510, "invalid access token");
            }
            return;
        }

        // A null or empty id list reports code 2002 before the destination is checked.
        if ((eventList == null) || (eventList.size() <= 0)) {
            KandyLog.logError(TAG, "deleteHistoryEvents:  invalid events Id");
            if (callback!= null) {
                callback.handleEvent(2002, "invalid events Id");
            }
            return;
        }

        // The destination must have a non-null URI even when it is a group, whose conversation id
        // comes from the user name instead.
        if ((destinations == null) || (destinations.getUri() == null)) {
            KandyLog.logError(TAG, "deleteHistoryEvents:  invalid destination");
            if (callback!= null) {
                callback.handleEvent(2002, "invalid destination");
            }
            return;
        }

        String conversationId;
        QueryParams params = HttpQueryBuilder.withKey(token);
        if (destinations.getType() == AddressType.CONTACT) {
            conversationId = destinations.getUri();
        } else {
            conversationId= destinations.getUserName();
        }

        // If the chosen id is null, "conversation_id" is left out rather than sent empty.
        if (conversationId != null) {
            params.put("conversation_id", conversationId);
        }

        // build a response JSON
        JSONArray messages = new JSONArray();
        // Message ids are copied as given, with no format check, into the "messages" JSON array.
        for (String item : eventList) {
            messages.put(item);
        }
        params.put("messages", messages.toString());

        // Perform a DELETE request to remove the messages
        HttpRequestHelper.deleteAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                SdkConfig.sdkVersion + "/users/messages/conversations/conversation/messages",
                params,
                new DefaultResponseHandler(callback));
    }

    /**
     * Use this method to send a 'wakeup' event. This event sent to wake the client on the other side.
     * The sending is reported to the analytics service.
     *
     * @param destinations the contact or group to wake up
     * @param text the unique id of the wakeup event
     * @param callback receives the error/success status
     */

    public static void sendWakeupEvent(UserUri destinations, String text, final VoidCallback callback) {
        // Static, so it can be called without the instance. It posts a wakeup private event and
        // records the send in analytics.
        KandyLog.logDebug(TAG, "sendWakeupEvent:  destination = " + destinations);

        String token = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (token == null) {
            KandyLog.logError(TAG, "sendWakeupEvent:  invalid accessToken");
            callback.handleEvent(10510, "invalid access token");
            return;
        }
        if (destinations == null) {
            KandyLog.logError(TAG, "sendWakeupEvent:  invalid destination");
            callback.handleEvent(2002, "invalid destination");
            return;
        }

        // The supplied text becomes the wakeup item's session id. The event is marked outgoing
        // before it is serialized into the body.
        WakeupPrivateItem wakeupPrivateItem = new WakeupPrivateItem();
        wakeupPrivateItem.setSessionId(text);
        PrivateEvent wakehtpEvent = new PrivateEvent(destinations, wakeupPrivateItem);
        wakehtpEvent.markOutgoing();

        QueryParams params = HttpQueryBuilder.withKey(token);

        // The POST is asynchronous, so the analytics report below is queued right away, whatever
        // the send turns out to be.
        HttpRequestHelper.postAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                getEventUrl(destinations),
                params,
                wakehtpEvent.toJson(),
                new DefaultResponseHandler(callback));
        //Report to analytic server
        JSONObject data = new JSONObject();
        // If putting the id fails, the stack trace is printed and the report is still queued,
        // possibly without "uniqueId".
        try {
            data.put("uniqueId",text);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Tagged as a push report of a sent wakeup message. The receive side uses
        // CALL_RECEIVE_WAKEUP_MESSAGE in forwardPushEvent.
        AnalyticsReport report = new AnalyticsReport(ReportType.PUSH, ClientAction.CALL_SEND_WAKEUP_MESSAGE,data);
        KandyCore.getInstance();
        ReportCoreService.getInstance().addReport(report);
    }

    /**
     * Used to handle incoming messages of type PrivateEvent. Ex. wake up calls.
     *
     * @param privateEvent the received event
     * @param callback receives the error/success status
     */
    public final void handlePrivateEvent(final PrivateEvent privateEvent, final VoidCallback callback) {

        // A null event or a null item returns silently, and the callback is not invoked.
        if (privateEvent == null) {
            KandyLog.logDebug(TAG, "handlePrivateEvent:  privateEvent = null");
            return;
        }

        TypedItem privateItem = privateEvent.getPrivateItem();

        if (privateItem == null) {
            KandyLog.logDebug(TAG, "handlePrivateEvent:  privateItem = null");
            return;
        }
        // Handle specific event type
        switch (privateItem.getItemType()) {
            // Wakeup: store the event, then either report it at once when already connected or log
            // in first and report on success.
            case WAKEUP:
                KandyLog.logDebug(TAG, "handleWakeupEvent:  Wake up call message received " + privateEvent);

                // Connection state and token are read before the event is stored. The connected
                // branch below needs both.
                final ConnectionState connectionState = AccessImpl.getInstance().getConnectionState();
                String token = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);

                KandyLog.logDebug(TAG, "Put it to mPendingEventMap, key:" + privateEvent.getSender()
                        + ", value :" + privateEvent.getText());
                // The event is stored in the call service's pendingEventMap keyed by sender, so a
                // newer wakeup from the same sender replaces the older one.
                CallCoreService.getInstance().pendingEventMap.put(privateEvent.getSender(), privateEvent);

                // Turn on web socket
                KandyLog.logDebug(TAG, "handleWakeupEvent:  turn on kandy web socket");
                // Auto-reconnect is switched off before either branch runs.
                KandyGlobalSettings.getInstance().setAutoReconnect(false);

                // Already connected with a non-empty token: the push is reported and onResult
                // fires with no login.
                if (connectionState.equals(ConnectionState.CONNECTED) && !TextUtils.isEmpty(token)) {
                    KandyLog.logDebug(TAG, "handleWakeupEvent:  Wake up call message received state is connected no action needed");

                    forwardPushEvent(privateEvent);

                    if (callback != null) {
                        callback.onResult();
                    }

                    return;
                }

                KandyLog.logWarn(TAG, "handleWakeupEvent: connection state: " + connectionState);
                // With no session user the code skips to the return, so the callback gets neither
                // success nor error.
                final KandyUser kandyUser = Kandy.getSessionService().getKandyUser();
                if (kandyUser!= null) {
                    KandyLog.logDebug(TAG, "handleWakeupEvent:  kandyUser: " + kandyUser.toString());
                    try {
                        // try to connect
                        KandyLog.logDebug(TAG, "handleWakeupEvent: proceed with using kandy userId: " + kandyUser.getUserId());
                        // Login uses the session user's id and stored password. Success reports
                        // the push and calls onResult; a failure reports code 1004.
                        final UserUri rec = new UserUri(kandyUser.getUserId());
                        KandyLog.logDebug(TAG, "handleWakeupEvent: Application disconnected try to connect");

                        KandyCore.getInstance().getComponents().getSessionService().login(rec,
                                kandyUser.getPassword(),
                                new ConnectionListener() {

                                    @Override
                                    public void handleEvent(int responseCode, String err) {
                                        KandyLog.logError(TAG, "handleWakeupEvent: handleWakeupEvent.new KandyLoginResponseListener() {...}:onRequestFailed: responseCode: " + responseCode + " err: " + err);
                                        if (callback != null) {
                                            callback.handleEvent(1004,
                                                    "Application is not connected, Wake up call received, connect");
                                        }
                                    }

                                    @Override
                                    public void onConnectionResult() {
                                        KandyLog.logDebug(TAG, "handleWakeupEvent: handleWakeupEvent.new KandyLoginResponseListener() {...}:onLoginSucceeded, forward push event");
                                        forwardPushEvent(privateEvent);
                                        if (callback != null) {
                                            callback.onResult();
                                        }
                                    }

                                }
                        );
                    } catch (KandyGeneralException e) {
                        // A login that throws synchronously is reported with the same code 1004
                        // and message as an async login failure.
                        KandyLog.logError(TAG, "handleWakeupEvent:  Application is not connected, push event cannot be handled err: " + e.getLocalizedMessage());
                        if (callback != null) {
                            callback.handleEvent(1004,
                                    "Application is not connected, Wake up call received, connect");
                        }
                    }
                }
                return;
            // Typing: the item is cast to TypingIndicationItem and handed to the chat handlers,
            // cast to MessageListener, with sender and destination.
            case TYPING:
                KandyLog.logDebug(TAG, "handleTypingIndicationEvent: privateEvent: " + privateEvent);
                TypingIndicationItem typingIndicationItem = (TypingIndicationItem) privateEvent.getPrivateItem();
                UserUri from = privateEvent.getSender();
                UserUri to = privateEvent.getDestinationUri();
                ((MessageListener) KandyCore.getInstance().getComponents().getChatHandlers()).onMessageReceived(typingIndicationItem, from, to);
                return;
            // Unknown and any other item types are dropped without calling the callback.
            case UNKNOWN:
                return;
            default:
                return;
        }
    }

    /*
     * Report a received wakeup event to the analytics service
     */
    private static void forwardPushEvent(PrivateEvent privateEvent) {
        // Builds the analytics data from the event text and its receive method. A JSONException is
        // logged and no report is added.
        try {
            JSONObject data = new JSONObject();
            data.put("uniqueId", privateEvent.getText());
            data.put("pushMethod", privateEvent.getReceiveMethod().toString());
            AnalyticsReport report = new AnalyticsReport(ReportType.PUSH, ClientAction.CALL_RECEIVE_WAKEUP_MESSAGE,data);
            KandyCore.getInstance();
            ReportCoreService.getInstance().addReport(report);
        } catch (JSONException e) {
            KandyLog.logError(TAG,"Push event could not be reported, "+e.getLocalizedMessage());
        }
    }

    /*
     * Get request URL for message event
     */
    private static String getEventUrl(UserUri destinations) {
        String url;
        // Contact destinations post to the user messages event path. Every other type posts to the
        // chat group path.
        if (destinations.getType() == AddressType.CONTACT) {
            url = SdkConfig.sdkVersion + "/users/messages/event";
        } else {
            url = SdkConfig.sdkVersion + "/users/chatgroups/chatgroup/messages/event";
        }
        return url;
    }

    /*
     * Get devices messages request URL
     */
    private static String getDevicesMessagesUrl() {
        // Shared by the pending-messages GET and the acknowledgement DELETE.
        return SdkConfig.sdkVersion + "/devices/messages";
    }

    /*
     * Build http request params for message ack
     */
    private static QueryParams prepareAckRequest(ArrayList<UUID> eventList, final VoidCallback callback) {
        // Validates in order: token (10510), device id (10501), then a non-empty list (10501). It
        // reports the first failure and returns null. Two UUIDs become a "messages" parameter
        // holding a JSON array of their string forms.
        String token = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        if (token == null) {
            KandyLog.logError(TAG, "sendAckMessages:  invalid accessToken");
            if (callback != null) {
                callback.handleEvent(10510, "invalid access token");
            }
            return null;
        }

        if (KandyCore.getInstance().getStateManager().getDeviceInfo().getDeviceId() == null) {
            KandyLog.logError(TAG, "sendAckMessages:  invalid device ID");
            if (callback != null) {
                callback.handleEvent(10501, "invalid device ID");
            }
            return null;
        }

        // An empty or null list reports the same code 10501 used for a missing device id, only
        // with a different message.
        if ((eventList == null) || (eventList.size() <= 0)) {
            KandyLog.logError(TAG, "sendAckMessages:  invalid messages ID");
            if (callback != null) {
                callback.handleEvent(10501, "invalid messages ID");
            }
            return null;
        }

        // build a response JSON
        JSONArray messages = new JSONArray();
        for (UUID item : eventList) {
            messages.put(item.toString());
        }
        String json = messages.toString();

        QueryParams params = HttpQueryBuilder.withKey(token);
        params.put("messages", json);

        return params;
    }


	/*
     * Get messages conversation request URL
	 */

    private static String getConversationUrl() {
        // Used by both the history GET and the conversation-list DELETE.
        String url = SdkConfig.sdkVersion + "/users/messages/conversations/conversation";
        return url;
    }


    /**
     * Forwards the event to EventDispatcher's handleConversationsDeleted.
     */
    public final void onMessageEvent(final ConversationsDeletedEvent event) {
        super.handleConversationsDeleted(event);
    }

    /**
     * Forwards the event to EventDispatcher's handleHistoryEventsDeleted.
     */
    public final void onConnectionEvent(final HistoryEventsDeletedEvent event) {
        super.handleHistoryEventsDeleted(event);
    }

}
