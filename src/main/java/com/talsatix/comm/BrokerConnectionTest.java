package com.talsatix.comm;

import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tracks whether a remote host is reachable by running the system ping binary once per test,
 * re-testing on each network monitor notification while enabled.
 */
public final class BrokerConnectionTest {
    public enum BrokerStatus {
        /**
         * Broker status is unknown.
         */
        UNKNOWN,
        /**
         * Broker test in progress.
         */
        TESTING,
        /**
         * Broker connected.
         */
        CONNECTED,
        /**
         * Broker disconnected.
         */
        DISCONNECTED
    }

    // Indicates whether the object is in the enabled state
    private boolean enabled;

    private volatile BrokerStatus status;

    // Executor to test the broker separately
    private ExecutorService executor;

    private NetworkMonitor networkMonitor;

    // Observes the network monitor to determine when to test the broker
    private Observer networkObserver;

    /**
     * Creates a BrokerTest object from the given NetworkMonitor.
     * The Broker object immediately starts observing the monitor
     * and, when enabled, tries to reach a remote host when new network information is available.
     * <p/>
     *
     * @param networkMonitor A NetworkMonitor to observe for network changes.
     */
    public BrokerConnectionTest(NetworkMonitor networkMonitor) {
        // Starts disabled, so network changes are ignored until setEnabled(true).
        this.networkObserver = new Observer() {
            @Override
            public final void update(Observable observable,
                                     Object data) {
                if (enabled) {
                    refresh();
                }
            }
        };
        // Two threads let two refreshes overlap; whichever ping finishes last sets the final
        // status.
        this.executor = Executors.newFixedThreadPool(2);
        this.status = BrokerStatus.UNKNOWN;

        this.networkMonitor = networkMonitor;
        this.networkMonitor.addObserver(networkObserver);
    }

    /**
     * Refresh broker test.
     * This will launch a new broker test operation
     */
    public final void refresh() {
        // Set before the ping is queued, so isConnected and isDisconnected both return false until
        // it completes.
        status = BrokerStatus.TESTING;
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                ping();
            }
        });
    }

    /**
     * Runs the broker test operation.
     *
     * @return true if the remote host can be reached and false otherwise.
     */
    private boolean ping() {
        LogManager.logger.debug("BrokerTest.refreshBrokerTestResult().new Runnable() {...}:run: ");
        boolean isBrokerReachable = false;
        Process pingProcess = null;
        try {
            // ping to a well known server to validate network connection: google dns, unless the
            // connection_test_host setting names another
            String host = KandyApplication.getInstance().getStartPreferences().getString("connection_test_host", "8.8.8.8");
            pingProcess = Runtime.getRuntime().exec("/system/bin/ping -c 1 " + host);
            int exitCode = pingProcess.waitFor();
            if (exitCode == 0) {
                isBrokerReachable = true;
            }
        } catch (UnknownHostException ex) {
            LogManager.logger.error("BrokerTest.refreshBrokerTestResult().new Runnable() {...}:run: ");
        } catch (IOException e) {
            LogManager.logger.error("BrokerTest.refreshBrokerTestResult().new Runnable() {...}:run: ");
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (pingProcess != null) {
                try {
                    pingProcess.getInputStream().close();
                    pingProcess.getErrorStream().close();
                    pingProcess.getOutputStream().close();
                } catch (IOException ignored) {
                }
                pingProcess.destroy();
            }
        }

        LogManager.logger.debug(String.format("BrokerTest.refreshBrokerTestResult() result recieved: %s",
                isBrokerReachable));
        if (isBrokerReachable) {
            status = BrokerStatus.CONNECTED;
        } else {
            status = BrokerStatus.DISCONNECTED;
        }
        return isBrokerReachable;
    }

    /**
     * Runs the ping on the caller's thread and blocks until the process exits; it also updates
     * status.
     */
    public final boolean testConnection() {
        return ping();
    }

    public final boolean isConnected() {
        return BrokerStatus.CONNECTED.equals(status);
    }

    public final boolean isDisconnected() {
        return BrokerStatus.DISCONNECTED.equals(status);
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
