/*
 * Runs a task again and again on the Handler of the thread that built the runner. start posts tick
 * after intervalMillis (500 ms by default). Each tick runs the task and then posts itself again,
 * so the gap between runs is the interval plus the task's run time. This continues until stop
 * removes the pending tick.
 */
package com.mivorio.dev137436.app218623;

import android.os.Handler;

public final class PeriodicRunner {
    Handler handler;
    int intervalMillis = 500;
    private boolean scheduled;
    Runnable task;
    Runnable tick;

    public PeriodicRunner(Runnable runnable) {
        this.task = runnable;
        this.tick = new Runnable() {
            @Override
            public final void run() {
                if (PeriodicRunner.this.task != null) {
                    PeriodicRunner.this.task.run();
                    PeriodicRunner.this.handler.postDelayed(PeriodicRunner.this.tick, PeriodicRunner.this.intervalMillis);
                }
            }
        };
        this.handler = new Handler();
    }

    public final void start() {
        // The scheduled flag stops a second start from posting a second chain of ticks; stop
        // clears it so start can post again.
        if (!this.scheduled) {
            this.handler.postDelayed(this.tick, this.intervalMillis);
            this.scheduled = true;
        }
    }

    public final void stop() {
        this.handler.removeCallbacks(this.tick);
        this.scheduled = false;
    }
}
