package de.tordalor.core.network;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Stand-in for the cloud's core library: reconnects to the wrapper after a lost or failed
 * connection, and gives up after a few failed tries in a row.
 */
public class WrapperReconnect {

    static final int MAX_TRIES = 5;
    static final long DELAY_MILLIS = 1000;

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "wrapper-reconnect");
        thread.setDaemon(true);
        return thread;
    });
    private final Runnable reconnect;
    private final Runnable stop;
    private final Consumer<String> warn;
    private int failedTries;
    private volatile boolean stopped;

    public WrapperReconnect(Runnable reconnect, Runnable stop, Consumer<String> warn) {
        this.reconnect = reconnect;
        this.stop = stop;
        this.warn = warn;
    }

    public synchronized void connected() {
        failedTries = 0;
    }

    public synchronized void lost() {
        if (stopped) {
            return;
        }
        if (++failedTries > MAX_TRIES) {
            warn.accept("The wrapper could not be reached in " + MAX_TRIES + " tries, stopping");
            stopped = true;
            scheduler.execute(stop);
            return;
        }
        warn.accept("Lost the connection to the wrapper, reconnecting (try " + failedTries + " of " + MAX_TRIES + ")");
        scheduler.schedule(() -> {
            if (!stopped) {
                reconnect.run();
            }
        }, DELAY_MILLIS, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        stopped = true;
    }
}
