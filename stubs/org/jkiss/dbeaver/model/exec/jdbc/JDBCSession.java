/*
 * Stand-in for DBeaver's org.jkiss.dbeaver.model.exec.jdbc.JDBCSession, which no registry serves:
 * a JDBC connection that also answers the members that DPIServerConnection.openSession answers itself.
 */
package org.jkiss.dbeaver.model.exec.jdbc;

import java.sql.Connection;

import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;

public interface JDBCSession extends Connection {

    Connection getOriginal();

    DBCExecutionPurpose getPurpose();

    String getTaskTitle();

    boolean isConnected();
}
