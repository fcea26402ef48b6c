/*
 * Stand-in for DBeaver's org.jkiss.dbeaver.model.exec.DBCExecutionPurpose, which no registry serves:
 * what a session is opened for.
 */
package org.jkiss.dbeaver.model.exec;

public enum DBCExecutionPurpose {
    /**
     * DBeaver defines more purposes than USER.
     */
    USER
}
