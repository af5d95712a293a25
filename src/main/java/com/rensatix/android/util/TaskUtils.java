package com.rensatix.android.util;

import android.os.AsyncTask;

public class TaskUtils {
    /**
     * Runs the task on the thread pool, so tasks do not wait for one another.
     */
    @SafeVarargs
    public static <P> void executeTask(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
