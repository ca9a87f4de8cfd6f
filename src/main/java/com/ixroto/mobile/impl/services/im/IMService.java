/*
 * Instant message service with a single lazily created instance. Creating that instance subscribes
 * the message receiver, so this happens once, on the first getInstance. Sent messages are kept in
 * a map keyed by their id, and the synchronized methods guard it with the instance's lock.
 * createOutgoingIM gives each new message whatever listener is set at that moment.
 */
package com.ixroto.mobile.impl.services.im;

import com.ixroto.mobile.api.services.im.ImApplicationListener;
import com.ixroto.mobile.api.services.im.ImServiceInterface;
import com.ixroto.mobile.api.services.im.OutgoingImInterface;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Instant message service. Keeps the sent messages by server id until their IMResponse
 * notification arrives (see IM_MessageReceiver).
 */
public class IMService implements ImServiceInterface {

    private static final String TAG = "IMService";

    private static IMService instance;

    /**
     * This receiver is subscribed once, in the private constructor.
     */
    private final IM_MessageReceiver messageReceiver = new IM_MessageReceiver("spidr_im");
    /**
     * The map is keyed by OutgoingIM.getId(), so a second message with the same id replaces the
     * first.
     */
    private final Map<String, OutgoingIM> sentMessages = new HashMap<String, OutgoingIM>();
    private ImApplicationListener applicationListener;

    private IMService() {
        messageReceiver.subscribe();
    }

    public static synchronized IMService getInstance() {
        if (instance == null) {
            instance = new IMService();
            LogManager.log(Constants.LogLevel.INFO, TAG, "service is initialized");
        }
        return instance;
    }

    @Override
    public void setApplicationListener(ImApplicationListener listener) {
        applicationListener = listener;
    }

    public ImApplicationListener getApplicationListener() {
        return applicationListener;
    }

    @Override
    public OutgoingImInterface createOutgoingIM(String toAddress, String message) {
        OutgoingIM outgoingIM = new OutgoingIM(toAddress, message);
        outgoingIM.setImApplicationListener(applicationListener);
        return outgoingIM;
    }

    /**
     * This returns the map itself, not a copy. The lock is held only while returning it, so later
     * reads or writes through the map are outside that lock.
     */
    public synchronized Map<String, OutgoingIM> getSentMsgList() {
        return sentMessages;
    }

    public synchronized boolean isIMinSentMessageList(String messageId) {
        return sentMessages.containsKey(messageId);
    }

    /**
     * The message is added under its current id, so the id must be set before this call.
     */
    public synchronized void addIMtoList(OutgoingIM outgoingIM) {
        sentMessages.put(outgoingIM.getId(), outgoingIM);
    }

    public synchronized void removeMessageFromList(String messageId) {
        sentMessages.remove(messageId);
    }
}
