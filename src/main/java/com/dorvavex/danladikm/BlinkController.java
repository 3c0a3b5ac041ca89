/*
 * Repeats an action on the handler's thread: task runs it and reposts itself 500 ms later only
 * while running is true, so clearing running ends the chain.
 */
package com.dorvavex.danladikm;

import android.os.Handler;

/** Runs an action every intervalMillis while running is set. */
final class BlinkController {
    final Handler handler = new Handler();
    final long intervalMillis = 500;
    boolean running;
    final Runnable task;

    BlinkController(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
