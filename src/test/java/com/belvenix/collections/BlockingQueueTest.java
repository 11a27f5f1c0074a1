/*
 * Checks how BlockingQueue hands items to threads waiting on it. A helper starts each waiter and
 * returns only once the waiter is blocked, so the main thread acts only after every waiter waits.
 */
package com.belvenix.collections;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

public class BlockingQueueTest {

    /** Starts the waiter and returns once it waits on the queue. */
    private static Thread waiting(Runnable waiter) throws Exception {
        // The thread is a daemon because a waiter may stay blocked after the test, and it must not
        // keep the JVM alive.
        Thread thread = new Thread(waiter);
        thread.setDaemon(true);
        thread.start();
        while (thread.getState() != Thread.State.WAITING) Thread.sleep(5);
        return thread;
    }

    @Test
    public void anItemReachesTheRemoverWaitingBesideAPeeker() throws Exception {
        BlockingQueue queue = new BlockingQueue();
        CompletableFuture<Object> removed = new CompletableFuture<>();
        // get waits for an item without taking it, so the single item still reaches the remover
        // and the queue ends up empty.
        waiting(queue::get);
        waiting(() -> removed.complete(queue.remove()));
        queue.add("item");
        assertEquals("item", removed.get(5, TimeUnit.SECONDS));
        assertTrue(queue.isEmpty());
    }

    @Test
    public void aRemoverWhoseItemIsTakenWaitsOnUntilInterrupted() throws Exception {
        BlockingQueue queue = new BlockingQueue();
        CompletableFuture<Object> removed = new CompletableFuture<>();
        CompletableFuture<Boolean> interrupted = new CompletableFuture<>();
        Thread remover = waiting(() -> {
            removed.complete(queue.remove());
            interrupted.complete(Thread.currentThread().isInterrupted());
        });
        // Holding the queue's monitor keeps the woken remover from running between add and
        // removeNonBlocking, so it finds the queue empty and waits again.
        synchronized (queue) {
            queue.add("item");
            assertEquals("item", queue.removeNonBlocking());
        }
        Thread.sleep(200);
        assertFalse(removed.isDone());
        // Interrupting the waiting remover makes remove return null, and afterwards the thread's
        // interrupt flag is set again.
        remover.interrupt();
        assertNull(removed.get(5, TimeUnit.SECONDS));
        assertTrue(interrupted.get(5, TimeUnit.SECONDS));
    }
}
