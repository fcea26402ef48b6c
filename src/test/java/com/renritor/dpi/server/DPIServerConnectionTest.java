/*
 * Tests DPICloudProxyServer in-process. It opens a connection over in-memory HSQLDB through
 * openConnection and fetches the DPIServerConnection back by id. It then runs SQL through a
 * JDBCSession the connection opens, and checks that closing the connection both disconnects the
 * session and unregisters the id.
 */
package com.renritor.dpi.server;

import com.renritor.jdbc.upd.protocol.UPDConnection;
import com.renritor.jdbc.upd.protocol.UPDException;
import com.renritor.model.upd.impl.UPDServerConnection;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.junit.jupiter.api.Test;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DPIServerConnectionTest {

    @Test
    void sessionRunsSqlOnSourceConnectionUntilClosed() throws Exception {
        DPICloudProxyServer server = new DPICloudProxyServer();
        UPDConnection opened = server.openConnection(Map.of(), Map.of(), new HashMap<>(Map.of(
            "dpi.source.driverClass", "org.hsqldb.jdbc.JDBCDriver",
            "proxy.source.url", "jdbc:hsqldb:mem:session",
            "user", "SA")));
        // The lookup uses the base type UPDServerConnection; the cast expects the server to have
        // registered a DPIServerConnection.
        DPIServerConnection connection = (DPIServerConnection) server.getObject(UPDServerConnection.class, opened.connectionId());

        JDBCSession session = connection.openSession(DBCExecutionPurpose.USER, "count rows");
        session.createStatement().execute("CREATE TABLE item (id INT)");
        session.createStatement().execute("INSERT INTO item VALUES (1), (2)");
        // The table got two inserted rows, so COUNT(*) must read 2.
        try (ResultSet rows = session.createStatement().executeQuery("SELECT COUNT(*) FROM item")) {
            assertTrue(rows.next());
            assertEquals(2, rows.getInt(1));
        }
        assertEquals(DBCExecutionPurpose.USER, session.getPurpose());
        assertEquals("count rows", session.getTaskTitle());
        // The session's original must be the very connection object that the server connection
        // holds, not a copy.
        assertSame(connection.getConnection(), session.getOriginal());
        assertTrue(session.isConnected());

        // Closing unregisters the id, so the session reports disconnected and the same lookup now
        // throws UPDException.
        connection.close();
        assertFalse(session.isConnected());
        assertThrows(UPDException.class, () -> server.getObject(UPDServerConnection.class, opened.connectionId()));
    }
}
