/*
 * Stand-in for DBeaver's org.jkiss.dbeaver.DBException, which no registry serves:
 * only the constructors that the DPI server calls.
 */
package org.jkiss.dbeaver;

public class DBException extends Exception {

    public DBException(String message) {
        super(message);
    }

    public DBException(String message, Throwable cause) {
        super(message, cause);
    }
}
