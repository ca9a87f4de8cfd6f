package com.talsatix.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects items from any thread and hands them in batches to a {@link BatchHandler} on one worker
 * thread. Items queued before {@link #start()} wait for it.
 */
public final class QueuedBatcher<T> {

    private final BatchHandler<T> handler;

    private final ArrayList<T> queue = new ArrayList<>();

    private Thread worker;

    public QueuedBatcher(BatchHandler<T> handler) {
        this.handler = handler;
    }

    /** Starts the worker thread; later calls do nothing. */
    public synchronized void start() {
        if (worker != null) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    ArrayList<T> batch;
                    synchronized (QueuedBatcher.this) {
                        while (queue.isEmpty()) {
                            try {
                                QueuedBatcher.this.wait();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        batch = new ArrayList<>(queue);
                        queue.clear();
                    }
                    handler.process(batch);
                }
            }
        }, handler.getThreadName());
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized void enqueue(List<T> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        queue.addAll(items);
        notifyAll();
    }
}
