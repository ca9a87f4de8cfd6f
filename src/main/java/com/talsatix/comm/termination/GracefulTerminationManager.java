/*
 * Schedules a delayed task that puts the connection to sleep when no call is active, then cancels
 * the scheduler. The scheduler exists only after onScreenHidden creates it; start and stop only
 * log a warning until then. onScreenShown cancels any pending task while keeping the scheduler for
 * later starts.
 */
package com.talsatix.comm.termination;

import android.support.annotation.Nullable;

import com.talsatix.BaseActivity;
import com.talsatix.KandyApplication;
import com.talsatix.comm.AlarmScheduler;
import com.talsatix.comm.DelayedTaskScheduler;
import com.talsatix.log.LogManager;

public final class GracefulTerminationManager extends BaseActivity
{
    /**
     * Created on the first getInstance call; access is synchronized on the class.
     */
    private static GracefulTerminationManager instance;

    private DelayedTaskScheduler scheduler;

    // Disconnects when no call is active, then stops the scheduled task.
    @Nullable
    private Runnable terminationTask = new Runnable()
    {
        @Override
        public final void run()
        {
            LogManager.logger.debug("GracefulTerminationManager:gracefulTerminationTask:  ");

            // Both managers must exist and no call may be active, otherwise the connection is left
            // awake.
            if(KandyApplication.getInstance().getConnectionManager() != null &&
               KandyApplication.getInstance().getCallManager() != null &&
              !KandyApplication.getInstance().getCallManager().isInCall())
            {
                KandyApplication.getInstance().getConnectionManager().goToSleep();
            }

            // Runs whether or not the connection was put to sleep.
            stop();
        }
    };

    private GracefulTerminationManager()
    {
        LogManager.logger.debug("GracefulTerminationManager:GracefulTerminationManager: ");
    }

    public static synchronized GracefulTerminationManager getInstance()
    {
        if(instance == null)
        {
            instance = new GracefulTerminationManager();
        }
        return instance;
    }

    /**
     * Has an effect only after onScreenHidden has created the scheduler.
     */
    public final void start(final long gracefulTerminationDelay)
    {
        LogManager.logger.debug("GracefulTerminationManager:start: gracefulTerminationDelay: " + gracefulTerminationDelay);

        if(scheduler != null)
        {
            scheduler.schedule(terminationTask, gracefulTerminationDelay);
        }
        else
        {
            LogManager.logger.warn("GracefulTerminationManager:start: manager is not initialized");
        }
    }

    public final void stop()
    {
        LogManager.logger.debug("GracefulTerminationManager:stop: ");

        if(scheduler != null)
        {
            scheduler.cancel();
        }
        else
        {
            LogManager.logger.warn("GracefulTerminationManager:start: manager is not initialized");
        }
    }

    /**
     * Each time the screen is hidden, a new alarm scheduler replaces the old one, keyed by the
     * package name plus a fixed action suffix.
     */
    @Override
    public final void onScreenHidden()
    {
        scheduler = new AlarmScheduler(KandyApplication.getInstance().getSettingsManagerInstance().getPackageName() + ".GRACEFUL_TERMINATION_FIRE_ACTION");
    }

    @Override
    public final void onScreenShown()
    {
        if(scheduler != null)
        {
            scheduler.cancel();
        }
    }
}
