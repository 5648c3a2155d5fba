/*
 * Runs work on one background thread and hands results back to the main thread. onStartup must run
 * before any exec call, and exec must not be called after onShutdown, since both use the executor
 * and handler created there.
 */
package com.welnonia.miqarerx.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welnonia.miqarerx.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Exec extends App.Manager {

    private ExecutorService executor;

    private Handler handler;

    @Override
    protected void onStartup(Context context) {
        // A pool of one thread runs submitted tasks one at a time, in the order they were
        // submitted.
        executor = Executors.newFixedThreadPool(1);

        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onShutdown(Context context) {
        executor.shutdown();
        executor = null;

        handler = null;
    }

    public void exec(final Runnable runnable) {
        executor.execute(runnable);
    }

    public <T> void exec(final BackgroundWorker<T> worker) {
        exec(new Runnable() {
            @Override
            public void run() {
                final T result = worker.run();

                // worker.done runs on the main looper, after run has returned on the pool thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        worker.done(result);
                    }
                });
            }
        });
    }

    public interface BackgroundWorker<T> {

        T run();

        void done(T result);
    }
}
