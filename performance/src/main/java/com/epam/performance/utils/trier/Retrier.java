/*
 * Calls a Try until it returns true or the retry budget is spent, pausing between attempts. doTry
 * logs the description, runs the call and counts a thrown exception as a failure; the pause comes
 * from a Callable, so it may differ per retry.
 */
package com.epam.performance.utils.trier;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Retrier {

    private static final Logger LOG = Logger.getLogger(Retrier.class.getName());
    public static final Integer INFINITE = -1;
    public static final Integer NORETRY = 0;
    private final Try action;
    /**
     * Counted down in place by doTry, so a second doTry on the same instance starts with what is
     * left.
     */
    private Integer retries;
    private final Callable<Integer> interval;

    public Retrier(Try action, Integer retries, Callable<Integer> interval) {
        this.action = action;
        this.retries = retries;
        this.interval = interval;
    }

    public Retrier(Try action, Integer retries, int interval) {
        this(action, retries, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return interval;
            }
        });
    }

    public void doTry() {
        Boolean res = false;
        while (true) {
            try {
                LOG.log(Level.INFO, "{0}", action.getDescription());
                res = action.call();
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
            // With retries = 2 the action runs at most three times: failures take the count to 1,
            // then 0, and the third failure returns. INFINITE is never decremented, so only
            // success ends that loop.
            if (res || retries.equals(NORETRY)) {
                return;
            }
            if (interval != null) {
                Integer pause = 0;
                try {
                    pause = interval.call();
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
                // A failing interval Callable leaves a zero pause; a null interval skips pausing
                // and its logging.
                if (pause == 0) {
                    LOG.log(Level.WARNING, "Retrying immediately. ({0})", action.getDescription());
                } else {
                    Object[] params = new Object[]{pause, action.getDescription()};
                    LOG.log(Level.WARNING, "Retrying after {0} ms. ({1})", params);
                }
                try {
                    Thread.sleep(pause);
                } catch (InterruptedException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }
            if (!retries.equals(INFINITE)) {
                retries--;
            }
        }
    }
}
