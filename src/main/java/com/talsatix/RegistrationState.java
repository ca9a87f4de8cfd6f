/*
 * Groups the registration data, the number validation state and the current step, which starts at
 * INPUT. It also lazily creates a partial wake lock for registration, using the application
 * context.
 */
package com.talsatix;

import android.content.Context;
import android.os.PowerManager;

/**
 * Class encapsulates current state of Registration
 */
public final class RegistrationState {
    private RegistrationData registrationData;
    private NumberValidationState numberState;
    private int step = Step.INPUT;
    private PowerManager.WakeLock lock;

    public RegistrationState() {
        registrationData = new RegistrationData();
        numberState = new NumberValidationState();
    }

    public final RegistrationData getRegistrationData() {
        return registrationData;
    }

    public final NumberValidationState getNumberState() {
        return numberState;
    }

    /** The wake lock held while a registration step must not be put to sleep. */
    public final synchronized PowerManager.WakeLock getLock() {
        // Synchronized, so concurrent first callers still share a single lock instance.
        if (lock == null) {
            PowerManager powerManager = (PowerManager) KandyApplication.getInstance().getAppContext().getSystemService(Context.POWER_SERVICE);
            lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Kandy:registration");
            // Not reference counted, so one release frees the lock however many times it was
            // acquired.
            lock.setReferenceCounted(false);
        }
        return lock;
    }

    /**
     * Steps run in order INPUT, VERIFY, COMPLETE, with values 1 to 3.
     */
    public static final class Step {
        public static final int INPUT = 1;
        public static final int VERIFY = 2;
        public static final int COMPLETE = 3;

        private static final int[] ALL_STEPS = new int[]{INPUT, VERIFY, COMPLETE};
    }
}
