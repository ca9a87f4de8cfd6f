/*
 * Base for objects that receive notifications on named topics. subscribe registers this object
 * with the NotificationEngine singleton under every topic it holds, and unsubscribe removes it
 * from the same topics. A subscribed flag makes a repeated subscribe or unsubscribe log an error
 * instead of registering twice or removing again.
 */
package com.ixroto.mobile;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;

import java.util.ArrayList;

public abstract class MessageReceiver implements NotificationHandler {

    private static final String TAG = "MessageReceiver";

    protected Object service;

    private String topicName;
    /**
     * Empty after the single-topic constructors; subscribe adds topicName to it.
     */
    private ArrayList<String> topics = new ArrayList<String>();
    private boolean subscribed = false;

    public MessageReceiver(String topic) {
        topicName = topic;
    }


    public MessageReceiver(String topic, Object service) {
        topicName = topic;
        this.service= service;
    }


    /**
     * Constructor which takes a list of subscription topics.
     *
     * @param topicList    - List of subscription topics to register
     *                     a message for.
     */
    @SuppressWarnings("unused")
    public MessageReceiver(ArrayList<String> topicList) {
        // Keeps the caller's list itself, not a copy, so later changes the caller makes to that
        // list change which topics subscribe and unsubscribe cover.
        topics = topicList;
    }

    /**
     * Subscribes a message receiver.
     */
    public void subscribe() {

        if (!subscribed) {
            subscribed = true;

            // topicName is null after the list constructor. The contains check stops a duplicate
            // entry on re-subscribing, because unsubscribe does not clear topics.
            if((topicName != null) && !topics.contains(topicName)) {
                topics.add(topicName);
            }

            NotificationEngine subscriber = NotificationEngine.getInstance();

            for (int i = 0; i < topics.size(); i++) {
                subscriber.addReceiverToMessageList(topics.get(i), this);
            }
        } else {
            LogManager.log(Constants.LogLevel.ERROR, TAG, "Already subscribed to topic : " + " " + topicName);
        }
    }

    /**
     * Un-subscribes a message receiver.
     */
    public void unsubscribe() {

        if (subscribed) {
            subscribed = false;

            // Walks the same topics list that subscribe used, so every registered topic is
            // removed.
            for (int i = 0; i < topics.size(); i++) {
                NotificationEngine subscriber = NotificationEngine.getInstance();
                subscriber.removeReceiverFromMessageList(topics.get(i), this);
            }
        } else {
            LogManager.log(Constants.LogLevel.ERROR, TAG, "Not subscribed to topic : " + " " + topicName);
        }
    }
}
