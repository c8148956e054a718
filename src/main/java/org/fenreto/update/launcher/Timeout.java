/*
 * Deadline measured from construction or the last reset. hasTimedOut turns true once timeout
 * milliseconds have passed, and getRemainingTime counts down to zero, never below.
 */
package org.fenreto.update.launcher;

public class Timeout {
    private long time;

    private int  timeout;

    public Timeout(int timeout) {
        this.time = System.currentTimeMillis();
        this.timeout = timeout;
    }

    @Override
    public String toString() {
        return "Timeout: " + timeout;
    }

    public boolean hasTimedOut() {
        // With a timeout of 30000, this is true from exactly 30000 ms after the start onward.
        return System.currentTimeMillis() >= time + timeout;
    }

    public long getRemainingTime() {

        return Math.max(0, timeout - (System.currentTimeMillis() - time));
    }

    public void reset() {
        this.time = System.currentTimeMillis();
    }

}
