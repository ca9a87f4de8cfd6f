package com.ixroto.mobile.impl.services.push;

import com.ixroto.mobile.impl.utilities.concurency.ThreadDispatcher;

/**
 * This class is used to dispatch/perform tasks asynchronously (on a separate thread).
 * this should be used only when we don't need to return result to the task executor
 */

public class PushThreadDispatcher extends ThreadDispatcher {
    /**
     * The instance is created eagerly when the class loads, so every caller shares one dispatcher.
     */
    public static PushThreadDispatcher instance = new PushThreadDispatcher();

    private PushThreadDispatcher(){

    }

    public static PushThreadDispatcher getInstance(){
        return instance;
    }
}
