/*
 * Runs every registered callback on the Handler's thread each intervalMs milliseconds, posting
 * itself again after each pass. The Handler binds to the Looper of the thread that constructs the
 * task. start removes any pending post before posting, so calling it twice does not double the
 * rate; stop clears the flag and pending posts, and run exits early once stopped.
 */
package com.rensatix.android.util;

import android.os.Handler;

import java.util.LinkedList;
import java.util.List;

public class RepeatingTask implements Runnable {
    private boolean running = false;
    private final int intervalMs;
    List<Runnable> callbacks = new LinkedList<Runnable>();
    Handler handler;

    public RepeatingTask(int interval) {
        intervalMs = interval;
        handler = new Handler();
    }

    public void addCallback(Runnable task) {
        synchronized (callbacks) {
            callbacks.add(task);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (!running)
            return;
        synchronized (callbacks) {
            for (Runnable runnable : callbacks)
                runnable.run();
        }
        handler.postDelayed(this, intervalMs);
    }

    public void start() {
        running = true;
        handler.removeCallbacks(this);
        handler.post(this);
    }
}
