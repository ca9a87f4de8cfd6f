package com.talsatix.activation;

import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;

/**
 * What runs once an account has been activated: the user is validated now, so the start-up goes
 * on with the first login on the saved credentials. Runs off the calling thread, which is the
 * SDK's callback thread.
 */
public final class ActivationTasks {

    private ActivationTasks() {
    }

    public static void start() {
        LogManager.logger.info("ActivationTasks:start");
        new Thread(new Runnable() {
            @Override
            public void run() {
                KandyApplication.getInstance().runStartup();
            }
        }, "Activation tasks").start();
    }
}
