package com.ixroto.kandy.communication.watchdog;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.OutgoingMessage;
import com.ixroto.kandy.communication.JsonCallback;
import com.ixroto.kandy.communication.scheduler.Scheduler;

import java.util.Observable;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Abstract class that handles the network connectivity status
 */
public abstract class WatchdogBase extends Observable implements Watchdog {
    /**
     * Created on the first addListener and null until then. Being a set, adding the same
     * listener twice keeps one entry.
     */
    private Set<WatchdogListener> listeners;
    /**
     * True while the watchdog is paused
     * */
    protected boolean paused;
    private JsonCallback connection;
    private OutgoingMessage pingMessage;
    protected Scheduler scheduler;
    /**
     * The scheduler runs this task. Subclasses may override runPinger to skip it while paused.
     */
    private Runnable pingTask = new Runnable() {
        @Override
        public final void run() {
            KandyLog.logDebug("WatchdogBase", "Scheduled Ping execution");
            runPinger();
        }
    };
    /**
     * This is the wait per attempt. With one retry, an unanswered ping is reported as failed after
     * about 20000 ms.
     */
    private int pingTimeout = 10 * 1000;
    /**
     * 0 means no ping is outstanding. It is kept across the retry, so the logged reply time counts
     * from the first attempt.
     */
    private long pingStartTime = 0;
    /**
     * This monitor is separate from this, so pause and onPingReply can still run while the pinger
     * thread waits.
     */
    private Object pingLock = new Object();
    /** True while in a call; a variable watchdog then uses a fixed ping interval */
    protected boolean inCall = false;
    private boolean pingRetried = false;
    /**
     * Written under pingLock by notifyPingReply and reset by the pinger thread before each send.
     */
    private boolean pingReplyReceived = false;


    /**
     * WatchdogBase Constructor
     * @param jsonCallback the Callback that sends the ping {@link com.ixroto.kandy.communication.JsonCallback#onResponse(org.json.JSONObject)}
     * @param scheduler the scheduler that will handle @param pingMessage scheduled repetition {@link com.ixroto.kandy.communication.scheduler.Scheduler}
     * @param pingMessage the ping message {@link com.ixroto.kandy.api.services.chats.OutgoingMessage} that will be sent to @param jsonCallback to send over the network
     */
    public WatchdogBase(final JsonCallback jsonCallback, final Scheduler scheduler, final OutgoingMessage pingMessage) {
        this.pingMessage = pingMessage;
        this.connection = jsonCallback;
        this.scheduler = scheduler;
        // Starts paused, and nothing is sent until resume.
        paused = true;
    }

    @Override
    public final synchronized void addListener(WatchdogListener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<>();
        }
        listeners.add(listener);
    }

    /**
     * This will pause the WD and destroy the scheduler.
     * */
    @Override
    public final void destroy() {
        KandyLog.logDebug("WatchdogBase", "destroy: ");
        // Pausing first releases any waiting pinger thread with a false result. That thread then
        // sees paused and reports nothing.
        pause();
        scheduler.destroy();
    }


    @Override
    public final void removeListener(WatchdogListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }


    @Override
    public final synchronized void onPingReply() {
        KandyLog.logDebug("WatchdogBase", "onPingReply: ");
        // A reply with no outstanding ping is still treated as a success.
        if (pingStartTime != 0) {
            KandyLog.logDebug("WatchdogBase", "post: Received ping reply after " + (System.currentTimeMillis() - pingStartTime) + " ms, notifying... ");
            pingStartTime = 0;
        } else {
            KandyLog.logDebug("WatchdogBase", "post: WatchdogBase: Received ping reply mPingtime = 0 , notifying... ");
        }
        notifyPingReply(true);
    }


    private synchronized void pause() {
        KandyLog.logDebug("WatchdogBase", "pause: ");
        paused = true;
        inCall = false;
        KandyLog.logDebug("WatchdogBase", "cancelScheduledPing: ");
        scheduler.cancel();
        // Wakes a waiting pinger thread. Because paused is already true, that thread discards the
        // result.
        notifyPingReply(false);
    }


    /**
     * Releases the thread waiting for a ping reply in {@link WatchdogBase#runPinger()}
     *
     * @param gotPingReply the Indicator that the ping was a success
     * True if the ping was a success
     * False if it failed or was unanswered
     */
    private void notifyPingReply(boolean gotPingReply) {
        KandyLog.logDebug("WatchdogBase", "releasePingWait: gotPingReply: " + gotPingReply);
        synchronized (pingLock) {
            // The flag is set before notify, so a pinger thread that has not yet started waiting
            // sees it and skips the wait.
            pingReplyReceived = gotPingReply;
            pingLock.notify();
        }
    }

    @Override
    public final synchronized void resume() {
        KandyLog.logDebug("WatchdogBase", "resume: ");
        paused = false;
        // The first ping follows after one full interval, not immediately.
        pingTimeout = 10 * 1000;
        schedulePing(getCurrentPingInterval());

    }
    /**
     * Calls the scheduler that will handle the ping message {@link com.ixroto.kandy.communication.scheduler.Scheduler}  mScheduler
     *
     * @param pingInterval the delay in milliseconds before the next ping
     */
    protected final void schedulePing(int pingInterval) {
        KandyLog.logDebug("WatchdogBase", "schedulePing: pingInterval: " + pingInterval);
        scheduler.schedule(pingTask, pingInterval);
        KandyLog.logDebug("WatchdogBase", "schedulePing: pingInterval: scheduled next ping in " + String.valueOf(pingInterval) + "ms");
    }

    /**
     * This method should return the current ping interval depending on the implementation of the WD
     * @return The current ping interval
     */
    protected abstract int getCurrentPingInterval();

    /**
     * WatchdogBase ping. Sends a ping on a new thread and waits for the reply.
     * If paused meanwhile, the result is ignored.
     * If ping fails, it retries once again and if it fails again it signals the listener
     * If the ping is received, notifies the listeners about online status
     */
    public synchronized void runPinger() {
        // Each call starts its own thread and returns at once, so synchronized covers only the
        // thread start.
        final Thread pingerThread = new Thread() {
            @Override
            public final void run() {

                while (true) {
                    KandyLog.logDebug("WatchdogBase", "watchdogPing: Sending ping...  mPingtime=" + pingStartTime);
                    // Cleared before sending so that an earlier reply does not count for this
                    // attempt.
                    pingReplyReceived = false;

                    if (pingStartTime == 0) {
                        pingStartTime = System.currentTimeMillis();
                    }
                    try {
                        connection.onResponse(pingMessage.toJson());
                    } catch (Exception ex) {
                        KandyLog.logError("WatchdogBase", "watchdogPing:  " + ex.getLocalizedMessage(), ex);
                        // A send failure is reported at once. The loop still waits and retries as
                        // it would for an unanswered ping.
                        onPingFailed();
                    }

                    synchronized (pingLock) {
                        try {
                            KandyLog.logDebug("WatchdogBase", "watchdogPing: Waiting " + pingTimeout + " ms for ping reply...");
                            if (!pingReplyReceived) {
                                pingLock.wait(pingTimeout);
                            }
                        } catch (InterruptedException e) {
                            KandyLog.logError("WatchdogBase", "watchdogPing:  " + e.getLocalizedMessage(), e);
                            e.printStackTrace();
                        }
                    }
                    // Checked after the wait, so a pause during the wait drops the result without
                    // notifying anyone.
                    if (paused) {
                        KandyLog.logDebug("WatchdogBase", "watchdogPing: Watchdog is paused ignoring the result(" + pingReplyReceived + ") of the ping");
                        pingRetried = false;
                        return;
                    }
                    if (pingReplyReceived) {
                        KandyLog.logDebug("WatchdogBase", "watchdogPing: GotPingReply=" + pingReplyReceived);
                        pingRetried = false;
                        onPingSuccess();
                        break;
                    } else if (pingRetried) {
                        KandyLog.logDebug("WatchdogBase", "WatchdogBase: Ping #2 failed. Notifying..");

                        pingRetried = false;
                        pingStartTime = 0;
                        onPingFailed();
                        break;
                    } else {
                        KandyLog.logDebug("WatchdogBase", "watchdogPing: Ping #1 failed. Pinging #2...");


                        // After the first miss, the loop sends a second ping before reporting
                        // failure.
                        pingRetried = true;
                    }
                }

            }
        };
        pingerThread.setName("WatchdogBase_" + pingerThread.getId());
        pingerThread.start();

    }

    /**
     * Called if the ping is successfull
     * {@link com.ixroto.kandy.communication.watchdog.WatchdogListener#onPingSuccess}
     */
    protected void onPingSuccess() {
        KandyLog.logDebug("WatchdogBase", "onPingSuccess: ");
        if (listeners != null) {
            for (WatchdogListener listener : listeners) {
                listener.onPingSuccess();
            }
        }
    }


    /**
     * Called if no ping subsequently received
     * {@link com.ixroto.kandy.communication.watchdog.WatchdogListener#onPingFailed()}
     */
    protected void onPingFailed() {
        KandyLog.logError("WatchdogBase", "onPingFailed: ");
        // Observable ignores notifyObservers unless setChanged was called first.
        setChanged();
        notifyObservers();
        if (listeners != null)  {
            for (WatchdogListener listener : listeners) {
                listener.onPingFailed();
            }
        }
    }

}
