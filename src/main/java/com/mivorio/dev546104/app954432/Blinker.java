/*
 * Runs a step on the main looper every PERIOD_MS: tick runs it and then reposts itself, a chain
 * that lasts until stop removes the pending post.
 */
package com.mivorio.dev546104.app954432;

import android.os.Handler;
import android.os.Looper;

/** Runs a step on the main thread twice a second, from start until stop. */
public class Blinker {
    static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            step.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public Blinker(Runnable step) {
        this.step = step;
    }

    public void start() {
        // Removing any pending tick first keeps a repeated start from running two chains at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
