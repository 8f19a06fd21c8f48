/*
 * Runs Runnables on an executor and waits for them together: add submits at once and keeps the
 * Future. run blocks on each Future in submission order, logging any failure or interruption, then
 * shuts the executor down.
 */
package com.epam.performance.utils;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExecutorPool {

    private static final Logger LOG = Logger.getLogger(ExecutorPool.class.getName());

    private final ArrayList<Future> treadList;
    private final ExecutorService es;

    public ExecutorPool() {
        this(null);
    }

    public ExecutorPool(ExecutorService es) {
        treadList = new ArrayList<>();
        // A null executor becomes a single-thread pool, so tasks run one at a time in add order.
        if (es == null) {
            es = Executors.newFixedThreadPool(1);
        }
        this.es = es;
    }

    public ExecutorPool add(Runnable runnable) {
        treadList.add(es.submit(runnable));
        return this;
    }

    public void run() {
        for (Future f : treadList) {
            try {
                f.get();
            } catch (InterruptedException ex) {
                LOG.log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        }
        es.shutdown();
    }
}
