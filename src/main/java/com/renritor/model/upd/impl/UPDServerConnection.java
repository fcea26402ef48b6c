package com.renritor.model.upd.impl;

import com.renritor.jdbc.upd.protocol.UPDConnection;
import com.renritor.jdbc.upd.protocol.UPDObjectId;

import java.sql.SQLException;

/**
 * A connection that a UPD server holds: registered with the server's object manager until closed.
 */
public abstract class UPDServerConnection {

    private final UPDObjectManager objectManager;
    private final UPDObjectId objectId;

    protected UPDServerConnection(UPDObjectManager objectManager) {
        this.objectManager = objectManager;
        // Registers this before subclass constructors run, so a lookup may find a partly built
        // object.
        this.objectId = objectManager.registerObject(this);
    }

    public UPDObjectId getObjectId() {
        return objectId;
    }

    public abstract UPDConnection createProtocolObject();

    /**
     * An override that skips super.close leaves the id registered.
     */
    public void close() throws SQLException {
        objectManager.unregisterObject(objectId);
    }
}
