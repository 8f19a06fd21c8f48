/*
 * Tests the retry helpers with counting stubs instead of real work. The until factory returns a
 * Try that succeeds from a chosen call number onward, so each test reads the number of attempts
 * from a shared AtomicInteger. The later tests check that ExecutorPool waits for every task and
 * that MultiThreadedRetrier retries a single failing item.
 */
package com.epam.performance.utils.trier;

import com.epam.performance.utils.ExecutorPool;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TrierTest {

    /** Fails, by false or by throwing, until call number okAt. */
    private static Try until(AtomicInteger calls, int okAt, boolean throwing) {
        return new Try() {
            @Override
            public Boolean call() {
                // The counter lives outside the Try, so it keeps counting across retries; with
                // okAt 3, calls 1 and 2 fail and call 3 returns true.
                int n = calls.incrementAndGet();
                if (n < okAt && throwing) {
                    throw new IllegalStateException("attempt " + n);
                }
                return n >= okAt;
            }

            @Override
            public String getDescription() {
                return "attempt";
            }
        };
    }

    @Test
    void retrierMakesRetriesPlusOneAttempts() {
        AtomicInteger calls = new AtomicInteger();
        // Success at call 100 is never reached, so the count shows the attempt limit: 2 retries
        // give 3 calls.
        new Retrier(until(calls, 100, false), 2, 0).doTry();
        assertEquals(3, calls.get());
        calls.set(0);
        new Retrier(until(calls, 100, false), Retrier.NORETRY, 0).doTry();
        assertEquals(1, calls.get());
        calls.set(0);
        // INFINITE stops at the first true, which comes on call 5.
        new Retrier(until(calls, 5, false), Retrier.INFINITE, 0).doTry();
        assertEquals(5, calls.get());
    }

    @Test
    void retrierCountsAnExceptionAsFailureAndPausesTheInterval() {
        AtomicInteger calls = new AtomicInteger();
        long start = System.nanoTime();
        new Retrier(until(calls, 3, true), 5, () -> 100).doTry();
        assertEquals(3, calls.get());
        // Calls 1 and 2 throw, and each is followed by a 100 pause before call 3 succeeds, so at
        // least 200 ms must pass.
        assertTrue(System.nanoTime() - start >= 200_000_000L);
    }

    @Test
    void executorPoolWaitsForEveryTaskThoughOneThrows() {
        AtomicInteger done = new AtomicInteger();
        ExecutorPool ep = new ExecutorPool(Executors.newFixedThreadPool(2));
        ep.add(() -> {
            throw new IllegalStateException("task fails");
        }).add(() -> {
            LockSupport.parkNanos(300_000_000L);
            done.incrementAndGet();
        }).run();
        // run must block until the 300 ms task finishes despite the other task's exception,
        // otherwise done would still be 0.
        assertEquals(1, done.get());
    }

    @Test
    void multiThreadedRetrierRetriesAFailingItemAndFinishesAll() {
        Args<String> args = new Args<String>() {
            @Override
            public String getName() {
                return "pool";
            }
        };
        args.getList().addAll(Arrays.asList("a", "b", "c"));
        Map<String, Integer> tries = new ConcurrentHashMap<>();
        Set<String> threads = ConcurrentHashMap.newKeySet();
        new MultiThreadedRetrier<String>(2, 3, 0, args) {
            @Override
            public Boolean action(String arg) {
                threads.add(Thread.currentThread().getName());
                // merge returns the new count, so only b fails, on its first try, and it passes on
                // the second.
                return tries.merge(arg, 1, Integer::sum) > 1 || !arg.equals("b");
            }

            @Override
            public String actionDescription(String arg) {
                return arg;
            }
        }.run();
        assertEquals("{a=1, b=2, c=1}", tries.toString());
        // Every worker thread name must be the args name pool followed by 1 or 2.
        assertTrue(threads.stream().allMatch(n -> n.matches("pool-[12]")), threads.toString());
    }
}
