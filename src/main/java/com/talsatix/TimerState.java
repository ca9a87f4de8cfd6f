package com.talsatix;

import android.support.annotation.Nullable;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds timer and timer task
 */
public final class TimerState {

    /** Reference to an instance of Timer task.**/
    @Nullable
    private TimerTask task = null;

    /** Reference to an instance of Timer.**/
    @Nullable
    private Timer timer = null;

    /**
     * Turn off/on timer flag.
     */
    private boolean running = false;
}
