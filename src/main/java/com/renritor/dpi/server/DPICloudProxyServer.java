/*
 * Answers protocol requests to open a connection. It takes the real driver class and JDBC URL out
 * of the driver properties, instantiates that driver reflectively and connects with the remaining
 * properties. The result is registered as a DPIServerConnection, and that connection's protocol
 * object is returned. Later requests look the connection up by object id, for example to read the
 * driver's property descriptions.
 */
package com.renritor.dpi.server;

import com.renritor.jdbc.upd.protocol.UPDConnection;
import com.renritor.jdbc.upd.protocol.UPDException;
import com.renritor.jdbc.upd.protocol.UPDObjectId;
import com.renritor.jdbc.upd.protocol.UPDProtocol;
import com.renritor.model.upd.impl.UPDServerBase;
import com.renritor.model.upd.impl.UPDServerConnection;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class DPICloudProxyServer extends UPDServerBase implements UPDProtocol
{
    private static final Logger log = Logger.getLogger(DPICloudProxyServer.class.getName());

    @Override
    public UPDConnection openConnection(
        Map<String, Object> endpointProperties,
        Map<String, String> serverProperties,
        Map<String, String> driverProperties) throws UPDException
    {
        try {
            // remove rather than get strips these keys, so they are not passed to the driver as
            // connection properties; this also changes the caller's map.
            String driverClassName = driverProperties.remove("dpi.source.driverClass");
            if (driverClassName == null || driverClassName.isBlank()) {
                throw new UPDException("Source driver class is missing");
            }
            String sourceUrl = driverProperties.remove("proxy.source.url");
            if (sourceUrl == null || sourceUrl.isBlank()) {
                throw new UPDException("Source JDBC URL is missing");
            }

            Properties properties = new Properties();
            properties.putAll(driverProperties);

            // The driver is loaded by class name and constructed directly, without DriverManager,
            // so its class must be reachable from this class's loader.
            Class<?> driverClass = Class.forName(driverClassName);
            Driver driver = (Driver) driverClass.getDeclaredConstructor().newInstance();
            Connection connection = driver.connect(sourceUrl, properties);
            // Per the JDBC contract, Driver.connect returns null when the driver does not handle
            // the given URL.
            if (connection == null) {
                throw new UPDException("Driver " + driverClassName + " did not accept URL: " + sourceUrl);
            }

            return new DPIServerConnection(this, driver, sourceUrl, properties, connection).createProtocolObject();
        } catch (UPDException e) {
            // Errors raised above keep their own message, while reflection, class-loading and SQL
            // failures are wrapped.
            throw e;
        } catch (Exception e) {
            throw new UPDException(e);
        }
    }

    @Override
    public DriverPropertyInfo[] readDriverProperties(UPDObjectId connectionId) throws UPDException {
        UPDServerConnection connection = getObject(
            UPDServerConnection.class,
            connectionId);
        // An id that belongs to any other kind of connection yields an empty array rather than an
        // error.
        if (connection instanceof DPIServerConnection dpi) {
            try {
                return dpi.getDriverPropertyInfo();
            } catch (SQLException e) {
                throw new UPDException("Error reading driver property info", e);
            }
        }
        return new DriverPropertyInfo[0];
    }

}
