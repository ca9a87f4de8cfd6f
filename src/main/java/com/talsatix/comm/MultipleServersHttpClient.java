/*
 * Tries one server after another from a ServerUrlPool. It stops at the first status from 200 to
 * 207, at a 500, or when the pool is empty, since the pool hands out each URL only once. Each
 * attempt sets the inherited url and runs HttpClientWrapper.execute, so the status, reason and
 * body left on the object are those of the last attempt.
 */
package com.talsatix.comm;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.log.LogManager;

import java.net.URL;

public final class MultipleServersHttpClient extends HttpClientWrapper {
    private ServerUrlPool serverPool;
    private String serverGroup;
    /**
     * Appended to the server URL as is, with no separator added.
     */
    private String pathSuffix;

    public MultipleServersHttpClient(ServerUrlPool serverPool) {
        this.serverPool = serverPool;
    }

    @Override
    public final void execute(boolean asGuest, String param) throws IllegalArgumentException {
        String serverUrl = nextServerUrl();
        // Example: a 404 from the first server moves on to the next, whose 201 ends the loop; the
        // synthetic codes 1408 to 1410 also lead to another server.
        while (serverUrl != null && this.statusCode != 500
                && (this.statusCode < 200 || this.statusCode > 207)) {
            // Thread.interrupted also clears the interrupt flag while it stops the loop.
            if (Thread.interrupted()) break;
            LogManager.logger.debug("MultipleServersHttpClient:execute server attempt url is " + serverUrl);
            try {
                if (!serverUrl.startsWith("http")) {
                    serverUrl = "http://" + serverUrl;
                }
                if (!TextUtils.isEmpty(this.pathSuffix)) {
                    this.url = new URL(new StringBuilder().append(serverUrl).append(this.pathSuffix).toString());
                } else {
                    this.url = new URL(serverUrl);
                }
                super.execute(asGuest, param);
            } catch (Exception e) {
                e.printStackTrace();
                LogManager.logger.warn(new StringBuilder().append("MultipleServersHttpClient:execute").append(e.toString()).toString());
                // Zero is outside the stopping range, so a malformed URL or a thrown
                // IllegalArgumentException still moves on to the next server.
                this.statusCode = 0;
            }
            serverUrl = nextServerUrl();
        }
    }

    @Nullable
    private String nextServerUrl() {
        if (this.serverGroup != null) {
            return this.serverPool.nextServer(this.serverGroup);
        }

        return this.serverPool.nextServer();
    }
}
