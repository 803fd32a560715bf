/*
 * Each execute call queues one run of doInBackground on a shared pool of daemon threads named
 * norrilin-async, so queued work never keeps the JVM alive. Results reach listeners on that worker
 * thread, not on the main one, through calls the subclass makes; only failures are handled here.
 */
package com.norrilin.acuantcommon.background;

import androidx.annotation.NonNull;

import com.norrilin.acuantcommon.model.NorrilinError;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A task that runs doInBackground on a worker thread. Subclasses report their own results to
 * their listeners; anything doInBackground throws is reported to the listener as an error.
 */
public abstract class NorrilinAsync {
    /**
     * A cached pool reuses idle threads and starts new ones with no upper bound.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "norrilin-async");
        thread.setDaemon(true);
        return thread;
    });

    private final NorrilinListener norrilinListener;

    public NorrilinAsync(@NonNull NorrilinListener listener) {
        this.norrilinListener = listener;
    }

    /**
     * Starts the work and returns at once.
     */
    public void execute() {
        EXECUTOR.execute(() -> {
            try {
                doInBackground();
            } catch (Throwable e) {
                // Some throwables carry no message; the class name is used then, so the error text
                // is never null.
                String message = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
                norrilinListener.onError(new NorrilinError(-4, "Background task failed", message));
            }
        });
    }

    protected abstract void doInBackground() throws Exception;
}
