/*
 * Checks MQueue's limit on tasks in flight and its two quit modes. Calls that may block run in
 * CompletableFutures, and one still unfinished after 300 ms is taken as blocked.
 */
package com.zalrevio.plugin.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MQueueTest {

    /**
     * Returns false only on timeout; an exception from the future itself is rethrown.
     */
    private static boolean finishesWithin(CompletableFuture<?> future, long millis) throws Exception {
        try {
            future.get(millis, TimeUnit.MILLISECONDS);
            return true;
        } catch (TimeoutException e) {
            return false;
        }
    }

    @Test
    public void aThirdPollWaitsForNextWhenTwoRun() throws Exception {
        MQueue<String> queue = new MQueue<>(Arrays.asList("a", "b", "c", "d"), 2);
        assertEquals("a", queue.poll());
        assertEquals("b", queue.poll());

        CompletableFuture<String> third = CompletableFuture.supplyAsync(queue::poll);
        // With the limit of 2 used by a and b, the third poll blocks; one next() frees a slot and
        // c comes out.
        assertFalse(finishesWithin(third, 300));
        queue.next();
        assertEquals("c", third.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void quitWaitsForEveryTaskUnlessImmediate() throws Exception {
        MQueue<String> queue = new MQueue<>(Arrays.asList("a", "b"), 2);
        queue.poll();
        queue.poll();
        CompletableFuture<Void> quit = CompletableFuture.runAsync(() -> queue.quit(false));
        // One next() leaves b still running, so quit(false) keeps waiting until the second next().
        queue.next();
        assertFalse(finishesWithin(quit, 300));
        queue.next();
        quit.get(5, TimeUnit.SECONDS);
        assertTrue(queue.isQuited());

        MQueue<String> cleared = new MQueue<>(Arrays.asList("a", "b", "c"), 2);
        cleared.poll();
        // quit(true) returns while a is still running and drops the rest, so the next poll gives
        // null instead of c.
        cleared.quit(true);
        assertTrue(cleared.isQuited());
        assertNull(cleared.poll());
    }
}
