/*
 * Runs a caller's action on the main looper every INTERVAL_MILLIS while running is set. start()
 * posts the first tick one interval later, not at once. Each tick runs the action and then posts
 * itself again, and stop() both clears the flag and removes the pending tick.
 */
package com.lorvedex.musikdjremix;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second between start() and stop().
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                action.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable action) {
        this.action = action;
    }

    /**
     * Starting a running timer changes nothing.
     */
    public void start() {
        // Checking running first keeps a second start() from posting a second tick chain, which
        // would double the rate.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
