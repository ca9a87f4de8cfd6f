package com.talsatix.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.ixroto.kandy.api.services.calls.UserAddress;
import com.talsatix.ContactFactory;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.UserId;
import com.talsatix.UserIdConverter;
import com.talsatix.ui.addressbook.BlockContactsHelper;
import com.talsatix.log.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;

/**
 * Typing manager responsible for sending and displaying typing indication to/from other contacts/users
 */
public final class TypingManager {
    /**
     * Single shared instance, created on the first getInstance() call and reused afterwards.
     */
    private static TypingManager instance;
    //last sent typing notification per contact - contact and timestamp
    private HashMap<UserId, Long> typingSentTimes = new HashMap<>();
    //listeners notified when a remote user's typing state changes
    private Set<ConversationStateListener> listeners;

    /**
     * Private-chat typers keyed by sender. Each value holds the time typing was last seen and the
     * Timer that clears the entry 5 seconds later.
     */
    private HashMap<UserId, Pair<Long, Timer>> singleUserTimers = new HashMap<>();
    /**
     * Group typers: the outer key is the group and the inner map is keyed by typing member, with
     * the same time/timer pair as singleUserTimers.
     */
    private HashMap<UserId, HashMap<UserId, Pair<Long, Timer>>> groupTypingTimers = new HashMap<>();
    /**
    Singleton Constructor
     */
    public static TypingManager getInstance() {
        if (instance == null)
            instance = new TypingManager();
        return instance;
    }


    /**
     * Send a typing indicator (is typing) from current user to specific contact
     * @param contact - the contact that current user is sending the is typing status to
     * @param isTyping - is the user currently typing, true/false
     */
    public final void sendTyping(final @Nullable GsmContact contact, final boolean isTyping) {
        // Null, invalid or id-less contacts are logged and dropped before anything is sent or
        // recorded.
        if (null == contact || false == contact.isVisible() || null == contact.getUserId()) {
            LogManager.error("TypingManager:sendTyping:  wrong contact = " + contact);
            return;
        }

        //If the user starts typing, send "Typing"
        if (isTyping) {
            // Blocked contacts never get "typing", but the idle branch below has no block check
            // and still sends to them.
            if (BlockContactsHelper.isBlockedContact(contact)) {
                LogManager.debug("TypingManager:sendTyping: Dont send typing because contact is Blocked ");
                return;
            }
            // Zero stands for "never sent", so the first keystroke always passes the three-second
            // check.
            Long lastTypingSentTime = 0L;
            if (typingSentTimes.containsKey(contact.getUserId())) {//check if the contact or group has been notified at all recently
                lastTypingSentTime = typingSentTimes.get(contact.getUserId());
            }
            final Long now = System.currentTimeMillis();
            // Throttle example: after a send at t=10000 ms, keystrokes up to t=13000 send nothing,
            // and the first one after that sends again and restarts the window.
            final int THREE_SECONDS_AS_MILLISECONDS = 3000;
            //only send a typing message if at least three seconds have passed since last typing message sent
            if (now - lastTypingSentTime > THREE_SECONDS_AS_MILLISECONDS) {
                //the following line will send the actual typing indication
                sendTypingIndication(com.ixroto.kandy.api.services.events2.TypingState.TYPING, contact);
                // The time is stored only when a send happens, so throttled keystrokes do not push
                // the window forward.
                typingSentTimes.put(contact.getUserId(), now);
            }
            return;
        }
        //Send "Idle" (stopped typing)
        sendTypingIndication(com.ixroto.kandy.api.services.events2.TypingState.IDLE, contact);
        // Dropping the entry lets the next start of typing send at once instead of waiting out the
        // throttle.
        typingSentTimes.remove(contact.getUserId());
    }

    /**
     * Converts the contact's id to a record and sends the given state. If the conversion fails,
     * nothing is sent and only an error is logged.
     */
    private void sendTypingIndication(com.ixroto.kandy.api.services.events2.TypingState typingIndicationState, @NonNull GsmContact contact) {
        LogManager.debug("TypingEngine:sendUserTypingIndication: typingIndicationState: " + typingIndicationState + " contact: " + contact);
        com.ixroto.kandy.api.services.events2.TypingIndicationItem item = new com.ixroto.kandy.api.services.events2.TypingIndicationItem(typingIndicationState);
        final UserAddress destination = UserIdConverter.toKandyRecord(contact.getUserId());
        if(null == destination) {
            LogManager.error("TypingManager:sendUserTypingIndication:  cant make KandyRecord from contact.getUserId() = " + contact.getUserId());
            return;
        }


        // Both callback overrides below only log, so a failed send is neither retried nor reported
        // to the caller.
        com.ixroto.kandy.api.KandySdk.getServices().getChat().a(item, destination, new com.ixroto.kandy.api.services.d.v() {
            @Override
            public void a() {
                LogManager.debug("TypingEngine:onRequestSucceded:  ");
            }

            @Override
            public void a(int responseCode, String err) {
                LogManager.error("TypingEngine:onRequestFailed: responseCode: " + responseCode + " err: " + err);
            }
        });
    }

    /**
     * The set is created on the first add; adding the same listener twice keeps one copy.
     */
    public final void addListener(final ConversationStateListener listener) {
        if (null == listeners)
            listeners = new HashSet<>();
        listeners.add(listener);
    }

    /**
     * Does nothing when no listener was ever added.
     */
    public final void removeListener(final ConversationStateListener listener) {
        if (null != listeners)
            listeners.remove(listener);
    }

    /**
     * Delivery is always posted to the UI thread, including calls that come from timer threads on
     * expiry, so listeners may touch views.
     */
    void notifyListeners(final UserId userId, final UserId destination, final boolean isTyping) {
        KandyApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != listeners) {
                    for (ConversationStateListener listener : listeners) {
                        listener.onTypingStateChanged(userId, destination, isTyping);
                    }
                }
            }
        });
    }

    /**
     * Handle from remote. If user A displays to user B that user A is typing, this is called in user B to mimic to the user.
     * @param sender - the record that is sending the is typing status message
     * @param destination - who ought to receive the is typing message
     * @param isTyping - true if sender is typing
     */
    public final void setUserTyping(final UserAddress sender, final UserAddress destination, final boolean isTyping) {
        // Restricted destinations are handled as groups, keyed by group and then by sender. All
        // others are private chats, keyed by sender.
        LogManager.debug("TypingManager:userTyping: sender: " + sender + " destination: " + destination + " isTyping: " + isTyping);
        UserId from = UserIdConverter.fromKandyRecord(sender);
        UserId usr2 = UserIdConverter.fromKandyRecord(destination);
        if (usr2.isRestricted()) {//if group typing
            if (isTyping) {//if group typing indication
                // Check, get and put happen under one lock so two senders in a new group cannot
                // each create an inner map.
                synchronized (groupTypingTimers) {
                    if (groupTypingTimers.containsKey(usr2)) {//if group is saved in hashMap
                        addUserTypingAndStartTimer(from, usr2, groupTypingTimers.get(usr2));
                    } else {//if group is not saved in hashMap
                        HashMap<UserId, Pair<Long, Timer>> usersHashMap = new HashMap<>();
                        addUserTypingAndStartTimer(from, usr2, usersHashMap);
                        groupTypingTimers.put(usr2, usersHashMap);
                    }
                }
            } else {//if group someone stopped typing
                synchronized (groupTypingTimers) {
                    // A stop for a group with no recorded typers is ignored and sends no
                    // notification.
                    if (groupTypingTimers.containsKey(usr2)) {//if group is saved in hashMap
                        removeUserTyping(from, usr2, groupTypingTimers.get(usr2));
                    }
                }
            }

        } else {//if private typing
            if (isTyping) {//if user typing indication
                // In a private chat the sender is both the key and the destination reported to
                // listeners.
                addUserTypingAndStartTimer(from, from, singleUserTimers);
            } else {//if user stopped typing
                // Listeners are told "stopped" even when the sender was not recorded as typing.
                removeUserTyping(from, from, singleUserTimers);
            }
        }
    }

    /**
     * Adds the user to the users map if they are not there and starts a timer that removes the user 5 sec later. If already contained, starts the timer again
     * @param userToTest -  the user that is typing
     * @param destination - where the user is typing
     * @param usersMap - group to which mimic the user is typing
     */
    private void addUserTypingAndStartTimer(final UserId userToTest, final UserId destination, final @NonNull HashMap<UserId, Pair<Long, Timer>> usersMap) {
        // Locks the same map object TypingTimerTask locks, so expiry and a fresh indication cannot
        // interleave on it.
        synchronized (usersMap) {
            // A repeated indication cancels the old timer so the 5 seconds restart from now.
            // Otherwise the old timer would remove the user early.
            if (usersMap.containsKey(userToTest)) { //if contained, cancel Timer
                stopTimer(userToTest, usersMap);
            }
            //add new Timer (5 sec)
            LogManager.debug("TypingManager:addUserTypingAndStartTimer:  userId = " + userToTest);
            Timer t = new Timer();
            // Each indication gets its own java.util.Timer, which has its own thread; stopTimer
            // cancels it when replaced or stopped.
            t.schedule(new TypingTimerTask(this, userToTest, usersMap, destination), 5000);
            Long startTime = System.currentTimeMillis();
            usersMap.put(userToTest, new Pair<>(startTime, t));
        }
        // Notified outside the lock; the call only posts to the UI thread.
        notifyListeners(userToTest, destination, true);
    }

    /**
     * Stops timer and removes user from Typing indicator list
     * @param user -  the user that stopped typing
     * @param destination - group from which stopped typing
     * @param usersHashMap - group to which remove the user from
     */
    private void removeUserTyping(final UserId user, final UserId destination, final @NonNull HashMap<UserId, Pair<Long, Timer>> usersHashMap) {
        // Same lock as the timer task, so a concurrent expiry cannot remove the entry between the
        // check and stopTimer.
        synchronized (usersHashMap) {
            if (usersHashMap.containsKey(user)) //if contained
            {
                stopTimer(user, usersHashMap);
            }
        }
        // Listeners hear "stopped" even when the user had no entry.
        notifyListeners(user, destination, false);
    }

    /**
     * Stops no longer needed timer
     * @param user -  the user that stopped typing
     * @param usersHashMap - group to which mimic the user is typing
     */
    private static void stopTimer(final UserId user, final @NonNull HashMap<UserId, Pair<Long, Timer>> usersHashMap) {
        LogManager.debug("TypingManager:stopTimer:  usersHashMap = " + usersHashMap);
        // Precondition: user must be in the map, otherwise get returns null and reading .second
        // throws. Callers check containsKey under the map's lock.
        Pair<Long, Timer> userTimer = usersHashMap.get(user);
        Timer timer = userTimer.second;
        if (null != timer) {
            LogManager.debug("TypingManager:stopTimer:  cancel timer");
            timer.cancel();
        }
        // Removed after cancelling, so entries in the map always belong to timers that have not
        // been cancelled.
        usersHashMap.remove(user);
    }

    /**
     * Determines if the contact is in the list
     * @param contact - the contact that is typing
     * @return bool ok we return if user is typing
     */

    public final boolean isUserTyping(@NonNull final UserId contact)
    {
        // For a group, the group's entry must exist and still hold at least one typing member.
        synchronized (singleUserTimers) {
            if (false == contact.isRestricted() && singleUserTimers.containsKey(contact)) {
                return true;
            }
        }
        synchronized (groupTypingTimers) {
            if (true == contact.isRestricted() && groupTypingTimers.containsKey(contact)) {    //if the current displayed is a group
                final HashMap<UserId, Pair<Long, Timer>> usersMap = groupTypingTimers.get(contact);
                synchronized (usersMap) {
                    return false == usersMap.isEmpty();
                }
            }
        }
        return false;
    }

    /**
     * Create the text to be displayed at the contact details part of typing indicator
     * @param destination - UserId of the destination, could be either a group or contact
     * @return - String value which is the text for the corresponding destination
     */

    @Nullable
    public final String createTypingText(@NonNull final UserId destination) {
        // Returns null when nobody is typing so callers can hide the indicator.
        final List<UserId> typingUsers = new ArrayList<>();

        if (false == destination.isRestricted()) { //user typing (single user)
            synchronized (singleUserTimers) {
                if (singleUserTimers.containsKey(destination)) {
                    typingUsers.add(destination);
                }
            }
        } else {//if the current displayed is a group
            synchronized (groupTypingTimers) {
                if (groupTypingTimers.containsKey(destination)) {
                    final HashMap<UserId, Pair<Long, Timer>> usersMap = groupTypingTimers.get(destination);
                    typingUsers.addAll(usersMap.keySet());
                }
            }
        }
        if (typingUsers.isEmpty()) {
            LogManager.warn("TypingManager:createTypingText:  typingUsers is empty no one is typing");
            return null;
        }
        // Private chats get the fixed typing text, with no names.
        if (!destination.isRestricted()) {
            return KandyApplication.getInstance().getStringResource(R.string.typing_text);
        }
        String ret = "";
        switch (typingUsers.size()) {
            case 1:
                final UserId m1 = typingUsers.get(0);
                final GsmContact ct1 = ContactFactory.resolveContact(m1, null);
                final String displayName1 = ct1.getDisplayName();
                ret = String.format(KandyApplication.getInstance().getStringResource(R.string.one_user_is_typing_text), displayName1);
                break;
            case 2:
                final UserId m2 = typingUsers.get(0);
                final UserId m3 = typingUsers.get(1);
                final GsmContact ct2 = ContactFactory.resolveContact(m2, null);
                final GsmContact ct3 = ContactFactory.resolveContact(m3, null);
                //get display names
                final String display1 = ct2.getDisplayName();
                final String display2 = ct3.getDisplayName();
                // Two names are joined with the larger String.compareTo value first. For example,
                // "Ann" and "Bob" give "Bob & Ann" whichever order the map yields them in.
                final String usersNames = display1.compareTo(display2) >= 0 ? display1 + " & " + display2 : display2 + " & " + display1;
                ret = String.format(KandyApplication.getInstance().getStringResource(R.string.number_of_users_are_typing_text), usersNames);
                break;
            default:
                // Three or more typers format the same resource with the count, for example 3.
                // That resource therefore receives a String in case 2 and an int here, and its
                // placeholder has to accept both.
                ret = String.format(KandyApplication.getInstance().getStringResource(R.string.number_of_users_are_typing_text), typingUsers.size());

        }
        return ret;
    }

}
