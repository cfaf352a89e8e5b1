package de.tordalor.core.network;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the cloud's core library: runs its tasks one at a time, in the order given, on
 * worker threads instead of the caller's.
 */
public class SerialExecutor implements Executor {

    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "packet-worker");
        thread.setDaemon(true);
        return thread;
    });
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private Runnable active;

    @Override
    public synchronized void execute(Runnable task) {
        tasks.add(() -> {
            try {
                task.run();
            } finally {
                next();
            }
        });
        if (active == null) {
            next();
        }
    }

    private synchronized void next() {
        active = tasks.poll();
        if (active != null) {
            WORKERS.execute(active);
        }
    }
}
