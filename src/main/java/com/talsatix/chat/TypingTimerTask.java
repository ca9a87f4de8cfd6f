/*
 * Timer task scheduled by TypingManager to expire one remote user's typing state. When it fires on
 * the Timer thread, it removes that user from the shared timer map and tells the listeners that
 * the user stopped typing.
 */
package com.talsatix.chat;

import com.talsatix.UserId;
import com.talsatix.log.LogManager;

import java.util.HashMap;
import java.util.TimerTask;

/**
 * Describing the Timer task for typing indication
 */
final class TypingTimerTask extends TimerTask
{
    final TypingManager manager;
    final UserId userId;
    final HashMap usersMap;
    final UserId destination;
    TypingTimerTask(final TypingManager typingManager, final UserId user, final HashMap usersHashMap, final UserId destinationUserId)
    {
        manager = typingManager;
        userId = user;
        usersMap = usersHashMap;
        destination = destinationUserId;
    }

    @Override
    public void run()
    {
        LogManager.debug("TypingManager:run: Timer finished userId = " + userId);
        // Locks the same map object that TypingManager locks when it adds or removes entries, so
        // the removal does not interleave with those updates.
        synchronized (usersMap)
        {
            usersMap.remove(userId);
        }
        manager.notifyListeners(userId, destination, false);
    }
}
