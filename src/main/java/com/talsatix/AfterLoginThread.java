/*
 * Runs the work that follows a login on a low-priority daemon thread. It restores stored events
 * unless told to skip them, then loads phone-book contacts. Last, it either requests an events
 * sync or, if the application was waiting for approval, clears that flag instead of syncing.
 */
package com.talsatix;

import android.net.Uri;
import android.os.Process;

import com.talsatix.event.EventNotifier;
import com.talsatix.log.LogManager;

/**
 * Runs post-login work on a background thread: restores events, loads GSM contacts
 * and requests an events sync.
 */

public final class AfterLoginThread extends Thread {

    public static final Uri SMS_URI = Uri.parse("content://sms");
    public static final Uri SMS_INBOX_URI = Uri.withAppendedPath(SMS_URI, "inbox");
    private boolean skipEventsLoad = false;

    public AfterLoginThread() {
        super("AfterLoginThread");
        // As a daemon, this thread does not keep the process alive on its own.
        setDaemon(true);
    }

    /**
     * Call before start, because run reads the flag once at its beginning.
     */
    public final void setSkipEventsLoad(boolean skipEventsLoad) {
        this.skipEventsLoad = skipEventsLoad;
    }

    @Override
    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        final EventNotifier evNotifier = KandyApplication.getInstance().getSettingsManager();
        if (evNotifier != null) {
            // A failure while restoring events is logged and swallowed, so the contact load and
            // the sync below still run.
            try {
                if (!skipEventsLoad) {
                    evNotifier.restoreEvents();
                }
            } catch (Exception e) {
                LogManager.logger.error("AfterLoginThread:run failed to load events");
            }
        }

        final ContactManager mAddressBookManager = KandyApplication.getInstance().getCommConnection();
        if (mAddressBookManager != null) {
            LogManager.logger.debug("AfterLoginThread:run loadGSMContacts");
            mAddressBookManager.loadGsmContacts(false, false);
        }
        // Only one branch runs: a pending approval is consumed here and this round requests no
        // sync.
        if (!KandyApplication.getInstance().isWaitingForApproval()) {
            KandyApplication.getInstance().requestSyncEvents();
        } else {
            KandyApplication.getInstance().setWaitingForApproval(false);
        }
        LogManager.logger.debug("AfterLoginThread:run finished");
    }
}
