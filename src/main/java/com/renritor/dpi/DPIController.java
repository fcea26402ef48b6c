/*
 * Declares pinging, opening sessions, closing a session by id, and closing without checked
 * exceptions.
 */
package com.renritor.dpi;

import org.jkiss.dbeaver.DBException;

public interface DPIController extends AutoCloseable {

    String ping() throws DBException;

    DPISession openSession() throws DBException;

    void closeSession(String sessionId) throws DBException;

    @Override
    void close();
}
