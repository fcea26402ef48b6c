/*
 * Minimal controller: ping answers "pong" with no side effect, opening or closing a session always
 * throws DBException, and close does nothing.
 */
package com.renritor.dpi.server;

import com.renritor.dpi.DPIController;
import com.renritor.dpi.DPISession;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;

public class DPIControllerImpl implements DPIController {

    private static final Log log = Log.getLog(DPIControllerImpl.class);


    /**
     * Unlike DPIHandlerImpl.ping, this does not record a heartbeat with the watchdog.
     */
    @Override
    public String ping() throws DBException {
        return "pong";
    }

    @Override
    public DPISession openSession() throws DBException {
        throw new DBException("Not implemented");
    }

    @Override
    public void closeSession(String sessionId) throws DBException {
        throw new DBException("Not implemented");
    }

    @Override
    public void close() {

    }
}
