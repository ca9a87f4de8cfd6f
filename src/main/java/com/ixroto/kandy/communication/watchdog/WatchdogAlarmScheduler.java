package com.ixroto.kandy.communication.watchdog;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.communication.scheduler.AlarmScheduler;

/**
 * AlarmScheduler used by the watchdog, firing an action specific to the application package.
 */
public final class WatchdogAlarmScheduler extends AlarmScheduler {

    /**
     * Constructor for WatchdogAlarmScheduler
     *
     */
    public WatchdogAlarmScheduler() {
        // Prefixing the package name keeps the alarm action distinct for each application that
        // uses this library.
        super(Kandy.getContext().getPackageName()+".WATCHDOC_ALARM_SCHEDULER_FIRE_ACTION");
    }
}
