/*
 * Stand-in for DBeaver's org.jkiss.dbeaver.Log, which no registry serves:
 * only getLog, over java.util.logging.
 */
package org.jkiss.dbeaver;

import java.util.logging.Logger;

public final class Log {

    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log getLog(Class<?> type) {
        return new Log(Logger.getLogger(type.getName()));
    }
}
