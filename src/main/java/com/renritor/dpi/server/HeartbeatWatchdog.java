/*
 * recordHeartbeat, called on each ping, stamps lastPingNanos. start schedules checkHeartbeat every
 * 5 seconds on one daemon thread, which compares elapsed time against the grace and timeout limits
 * and halts with exit code 1 on timeout. All timing uses System.nanoTime, so changes to the wall
 * clock have no effect.
 */
package com.renritor.dpi.server;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks driver pings and terminates the process via {@link Runtime#halt} when the driver
 * stops communicating for too long.
 *
 * <p>The watchdog uses a startup grace period before the heartbeat timeout starts counting.</p>
 */
public final class HeartbeatWatchdog {
    private static final Logger log = Logger.getLogger(HeartbeatWatchdog.class.getName());

    private static final long CHECK_INTERVAL_SECONDS = 5;
    private static final long PING_TIMEOUT_SECONDS = 30;
    private static final long STARTUP_GRACE_SECONDS = 60;
    private static final int HALT_EXIT_CODE = 1;


    private final String name;
    /**
     * Starts 60 seconds in the future, so silence stays small through the grace period even if no
     * ping ever arrives. Example with no pings: at 65 s the measured silence is 5 s, and it first
     * exceeds 30 s at about 91 s.
     */
    private final AtomicLong lastPingNanos = new AtomicLong(System.nanoTime() + TimeUnit.SECONDS.toNanos(STARTUP_GRACE_SECONDS));

    private final AtomicBoolean firstHeartbeatLogged = new AtomicBoolean(false);
    /**
     * Grace is counted from construction, not from start.
     */
    private final long startupNanos = System.nanoTime();

    private final ScheduledExecutorService executor;

    public HeartbeatWatchdog(String name) {
        this.name = name;
        this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, name + "-Heartbeat-Watchdog");
            // A daemon thread, so the watchdog alone never keeps the JVM alive.
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Record a ping (heartbeat) reception.
     */
    public void recordHeartbeat() {
        lastPingNanos.set(System.nanoTime());
        // compareAndSet ensures only one thread logs the first heartbeat, even when pings arrive
        // concurrently.
        if (firstHeartbeatLogged.compareAndSet(false, true)) {
            log.log(Level.INFO, "[{0}] First heartbeat received", name);
        }
    }

    /**
     * Start the periodic heartbeat checking on the watchdog's own scheduled executor.
     */
    public void start() {
        executor.scheduleAtFixedRate(this::checkHeartbeat, CHECK_INTERVAL_SECONDS, CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS);
        log.log(Level.INFO, "[{0}] Heartbeat watchdog started (timeout {1}s, grace {2}s)", new Object[]{ name, PING_TIMEOUT_SECONDS, STARTUP_GRACE_SECONDS });
    }

    private void checkHeartbeat() {
        try {
            long now = System.nanoTime();
            long sinceStartupSeconds = TimeUnit.NANOSECONDS.toSeconds(now - startupNanos);
            // During the first 60 seconds nothing is checked. Example: a ping at 10 s followed by
            // silence is first judged at about 60 s, when the silence of about 50 s already
            // exceeds 30 s.
            if (sinceStartupSeconds < STARTUP_GRACE_SECONDS) {
                return;
            }
            long silenceSeconds = TimeUnit.NANOSECONDS.toSeconds(now - lastPingNanos.get());
            if (silenceSeconds > PING_TIMEOUT_SECONDS) {
                log.log(Level.SEVERE, "[{0}] No heartbeat for {1}s (threshold {2}s) - terminating JVM", new Object[]{ name, silenceSeconds, PING_TIMEOUT_SECONDS });
                // halt ends the JVM at once, without running shutdown hooks, unlike System.exit.
                Runtime.getRuntime().halt(HALT_EXIT_CODE);
            }
        } catch (Throwable t) {
            log.log(Level.SEVERE, t, () -> "[" + name + "] Heartbeat check failed");
        }
    }

}
