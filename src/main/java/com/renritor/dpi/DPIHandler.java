/*
 * Declares a ping and a query for process figures, both throwing DBException.
 */
package com.renritor.dpi;

import org.jkiss.dbeaver.DBException;

public interface DPIHandler extends AutoCloseable {

    String ping() throws DBException;

    DPIProcessInfo info() throws DBException;
}
