package com.renritor.dpi;

/**
 * Driver sessions: each takes UPD protocol commands as JSON and answers them.
 */
public interface DPIDriverController {

    /**
     * The returned id is what doCommand takes as its sessionId.
     */
    String openSession();

    String doCommand(String sessionId, String command);

    int getConnectionsCount();
}
