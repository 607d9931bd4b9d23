/*
 * Repeats the caller's tick on the main looper: start sets the flag and posts loop after one
 * interval, loop runs the tick and then reposts itself, and stop clears the flag and removes any
 * pending post.
 */
package com.pelsazo.Dubstep.Radio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(). Both calls may be
 * repeated: start() while running and stop() while stopped do nothing.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting after the tick measures the gap from when the tick returns, so a slow tick
            // stretches the period.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick comes 500 ms after start, not at once.
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
