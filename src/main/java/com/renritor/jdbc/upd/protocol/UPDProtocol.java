/*
 * Declares the UPD calls: opening a connection from three property maps, and reading a
 * connection's driver properties by its id.
 */
package com.renritor.jdbc.upd.protocol;

import java.sql.DriverPropertyInfo;
import java.util.Map;

/**
 * The calls that a UPD request may name.
 */
public interface UPDProtocol {

    UPDConnection openConnection(
        Map<String, Object> endpointProperties,
        Map<String, String> serverProperties,
        Map<String, String> driverProperties) throws UPDException;

    DriverPropertyInfo[] readDriverProperties(UPDObjectId connectionId) throws UPDException;
}
