package com.talsatix.comm;

import android.support.annotation.Nullable;

import com.talsatix.config.FeatureConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * this class is used to manage a set of urls of a specific server.
 * Each url is returned only once; the first url of the list comes first,
 * the others follow in a random order.
 */
public final class ServerUrlPool {
    String name;
    ArrayList<String> serverUrls;

    private Random random;
    private boolean firstUsed;

    public ServerUrlPool(String name) {
        this.name = name;
        this.serverUrls = FeatureConfig.getStringList(this.name);
        this.random = new Random();
        this.firstUsed = false;
    }

    /**
     * provides a new unique server url from the server pool without a postfix.
     */
    @Nullable
    public final String nextServer() {
        return nextServer(null);
    }

    /**
     * provides a new unique server url from the server pool. <br>
     *
     * the first url will be the first in the list, and afterwards the urls will be returned at a random order
     * until the server pool is empty.
     * <br>
     * @param postFix a fix that will be appended on the url,
     *                will be added to the end of the url
     * @return a new server that has yet to be returned, or null if none is left.
     */
    @Nullable
    public final String nextServer(@Nullable String postFix) {
        if (this.serverUrls != null && !this.serverUrls.isEmpty()) {
            String nextNode;
            if (!this.firstUsed) {
                this.firstUsed = true;
                nextNode = this.serverUrls.get(0);
                this.serverUrls.remove(0);
            } else {
                int idx = this.random.nextInt(this.serverUrls.size());
                nextNode = this.serverUrls.get(idx);
                this.serverUrls.remove(idx);
            }


            if (postFix != null) {
                nextNode = nextNode + File.separator + postFix;
            }

            return nextNode;
        }

        return null;
    }
}
