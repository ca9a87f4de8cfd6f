package com.talsatix.util;

import java.util.ArrayList;

/**
 * Work that a {@link QueuedBatcher} runs on its own thread for each batch of queued items.
 */
public interface BatchHandler<T> {

    /** Handles the items queued since the previous batch, in the order they were queued. */
    void process(ArrayList<T> batch);

    /** Name of the batcher's worker thread. */
    String getThreadName();
}
