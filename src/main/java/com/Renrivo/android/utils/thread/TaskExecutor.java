package com.Renrivo.android.utils.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks off the calling thread. Tasks run one after the other in the order they were given, like
 * AsyncTask's default executor.
 */
public class TaskExecutor {

    /**
     * One worker thread, so a slow or blocking task holds up every task queued after it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static void executeAsynchronous(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
