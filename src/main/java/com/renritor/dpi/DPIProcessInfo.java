package com.renritor.dpi;

/**
 * Figures of the DPI server process.
 */
public record DPIProcessInfo(
    long pid,
    int port,
    long uptime,
    int connectionsCount,
    long heapUsed,
    long heapMax,
    long nonHeapUsed,
    int threadCount,
    int daemonThreadCount
) {
}
