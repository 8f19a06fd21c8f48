/*
 * Runs one action per argument in parallel, retrying each until it succeeds or runs out of
 * retries. run builds a fixed pool of threadPerHost threads and wraps every element of args in a
 * Retrier around action and actionDescription. It then blocks until all have finished and the pool
 * is shut down. Subclasses supply the action, returning true on success, and the text logged
 * before each attempt.
 */
package com.epam.performance.utils.trier;

import com.epam.performance.utils.ExecutorPool;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class MultiThreadedRetrier<T> implements Runnable {

    final Integer threadPerHost;
    final Integer retryCount;
    final Integer interval;
    final Args<T> args;

    public MultiThreadedRetrier(Integer threadPerHost, Integer retryCount, Integer interval, Args<T> args) {
        this.threadPerHost = threadPerHost;
        this.retryCount = retryCount;
        this.interval = interval;
        this.args = args;
    }

    @Override
    public void run() {
        ExecutorPool ep = new ExecutorPool(Executors.newFixedThreadPool(threadPerHost, new ThreadFactory() {

            private final AtomicInteger threadNumber = new AtomicInteger(1);
            private final String namePrefix = args.getName() + "-";

            @Override
            public Thread newThread(Runnable r) {
                // Names threads after the argument set plus a counter from 1, such as hosts-1 and
                // hosts-2, and forces them to non-daemon and normal priority instead of inheriting
                // the creator's settings.
                Thread t = new Thread(null, r, namePrefix + threadNumber.getAndIncrement(), 0);
                if (t.isDaemon()) {
                    t.setDaemon(false);
                }
                if (t.getPriority() != Thread.NORM_PRIORITY) {
                    t.setPriority(Thread.NORM_PRIORITY);
                }
                return t;
            }
        }));
        for (T arg : args.getList()) {
            ep.add(new Runnable() {
                @Override
                public void run() {
                    // The Integer interval unboxes into the fixed-pause constructor, so every
                    // retry waits the same number of milliseconds; a null interval makes the task
                    // fail.
                    Retrier rt = new Retrier(new Try() {
                        @Override
                        public Boolean call() throws Exception {
                            return action(arg);
                        }

                        @Override
                        public String getDescription() {
                            return actionDescription(arg);
                        }
                    },
                            retryCount, interval);
                    rt.doTry();
                }
            });
        }
        ep.run();
    }

    public abstract Boolean action(T arg);

    public abstract String actionDescription(T arg);
}
