package com.belvenix.util;

/**
 * Interrupts a target thread once a number of milliseconds have passed, unless the target has
 * ended by then. Runs as a daemon.
 */
public class ThreadTimer extends Thread {

    private final Thread target;
    private final int timeout;

    public ThreadTimer(Thread target, int timeout) {
        this.target = target;
        this.timeout = timeout;
        setDaemon(true);
    }

    public void run() {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            return;
        }
        if (target.isAlive()) target.interrupt();
    }
}
