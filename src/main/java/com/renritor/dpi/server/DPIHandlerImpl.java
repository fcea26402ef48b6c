/*
 * Answers the parent's health calls. ping records a heartbeat with the shared watchdog, which
 * keeps the process from being halted. info gathers a snapshot from the JVM management beans: pid,
 * port, uptime, open driver sessions, heap and non-heap usage, and thread counts. The port and
 * driver controller are used only to fill that snapshot.
 */
package com.renritor.dpi.server;

import com.renritor.dpi.DPIDriverController;
import com.renritor.dpi.DPIHandler;
import com.renritor.dpi.DPIProcessInfo;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;

import org.jkiss.dbeaver.DBException;

public class DPIHandlerImpl implements DPIHandler {

    private final int port;
    private final DPIDriverController driverController;
    private final HeartbeatWatchdog watchdog;

    public DPIHandlerImpl(int portNumber, DPIDriverController driverController, HeartbeatWatchdog watchdog) {
        port = portNumber;
        this.driverController = driverController;
        this.watchdog = watchdog;
    }

    @Override
    public String ping() throws DBException {
        // Each call resets the watchdog's silence timer. After the grace period, a gap of more
        // than 30 seconds between pings halts the process.
        watchdog.recordHeartbeat();
        return "pong";
    }

    @Override
    public DPIProcessInfo info() throws DBException {
        try {
            MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
            MemoryUsage heap = mem.getHeapMemoryUsage();
            MemoryUsage nonHeap = mem.getNonHeapMemoryUsage();

            ThreadMXBean threads = ManagementFactory.getThreadMXBean();

            // Uptime is in milliseconds. Per MemoryUsage, heap.getMax() is -1 when no maximum is
            // defined.
            return new DPIProcessInfo(
                ProcessHandle.current().pid(),
                port,
                ManagementFactory.getRuntimeMXBean().getUptime(),
                driverController.getConnectionsCount(),
                heap.getUsed(),
                heap.getMax(),
                nonHeap.getUsed(),
                threads.getThreadCount(),
                threads.getDaemonThreadCount());
        } catch (Exception e) {
            // Any failure while reading the management beans is reported as a DBException.
            throw new DBException("Failed to collect DPI process info", e);
        }
    }

    @Override
    public void close() throws Exception {

    }
}
