package com.belvenix.collections;

import org.apache.commons.collections.UnboundedFifoBuffer;

/**
 * Simple blocking queue implementation. <p> The methods available to retrieve items from this queue will wait
 * indefinitely for an item if none are available in the queue on entry.
 */
public class BlockingQueue {

    UnboundedFifoBuffer queue;

    public synchronized boolean add(Object o) {
        try {
            queue.add(o);
        } catch (Exception ignored) {
        }
        notifyAll();
        return true;
    }

    public synchronized boolean isEmpty() {
        return queue.isEmpty();
    }

    public synchronized Object get() {
        return get(0);
    }

    /**
     * Blocking get - blocks for the timeout period for a new item on the queue. if an item is available in
     * the queue this will not block.
     *
     * @param timeout time to block for if a new item is not available
     *
     * @return object added to the queue, or null if timeout occured or the thread was interrupted.
     */
    public synchronized Object get(long timeout) {
        while (true) {
            Object o = getNonBlocking();
            if (o != null) return o;
            try {
                wait(timeout);
                // without a timeout the wait goes on until an item is there
                if (timeout != 0) return getNonBlocking();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    public synchronized Object getNonBlocking() {
        try {
            return (Object) queue.get();
        } catch (Exception ignored) {
            return null;
        }
    }

    public synchronized Object remove() {
        return remove(0);
    }

    public synchronized Object remove(long timeout) {
        while (true) {
            Object o = removeNonBlocking();
            if (o != null) return o;
            try {
                wait(timeout);
                // without a timeout the wait goes on until an item is there
                if (timeout != 0) return removeNonBlocking();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    public synchronized Object removeNonBlocking() {
        try {
            return (Object) queue.remove();
        } catch (Exception ignored) {
            return null;
        }
    }

    public BlockingQueue() {
        queue = new UnboundedFifoBuffer();
    }

    public BlockingQueue(int initialCapacity) {
        queue = new UnboundedFifoBuffer(initialCapacity);
    }
}
