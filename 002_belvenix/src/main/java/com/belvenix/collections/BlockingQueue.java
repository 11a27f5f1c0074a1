package com.belvenix.collections;

import org.apache.commons.collections.UnboundedFifoBuffer;

/**
 * Thread-safe FIFO wrapper: every method holds this object's monitor, and add() wakes the threads
 * blocked in get() or remove().
 */
public class BlockingQueue {

    UnboundedFifoBuffer queue;

    public BlockingQueue() {
        queue = new UnboundedFifoBuffer();
    }

    public BlockingQueue(int size) {
        queue = new UnboundedFifoBuffer(size);
    }

    public synchronized boolean add(Object o) {
        // An exception from the buffer is swallowed and add() still reports true.
        try{queue.add(o);}catch(Exception e){}
        notifyAll();
        return true;
    }

    public synchronized boolean isEmpty() {return queue.isEmpty();}

    public synchronized Object get() {
        // A timeout of 0 makes Object.wait block until notified.
        return get(0l);
    }
    
    public synchronized Object get(long timeout) {
        while(true) {
            // A null return means the buffer was empty, so a stored null cannot be told apart from
            // "nothing there".
            Object o = getNonBlocking();
            if(o != null) return o;

            try {
                wait(timeout);
                // With a timeout, the result after one wakeup or timeout is returned even if it is
                // still null; without one the wait goes on until an item is there.
                if (timeout != 0) return getNonBlocking();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }                
        }
    }

    public synchronized Object getNonBlocking() {
        try {
            // get() peeks at the head without removing it. On an empty buffer it throws, which
            // becomes null here.
            return queue.get();
        } catch(Exception e) {}

        return null;
    }

    public synchronized Object remove() {
        return remove(0l);
    }

    public synchronized Object remove(long timeout) {
        while(true) {
            Object o = removeNonBlocking();
            if(o != null) return o;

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
            return queue.remove();
        } catch(Exception e) {}

        return null;
    }
}
