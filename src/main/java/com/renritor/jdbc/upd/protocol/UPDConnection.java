package com.renritor.jdbc.upd.protocol;

/**
 * A connection opened on a UPD server.
 */
public record UPDConnection(UPDObjectId connectionId) {
}
