package com.renritor.model.upd.impl;

import com.renritor.jdbc.upd.protocol.UPDObjectId;

/**
 * Gives ids to the objects of a UPD server.
 */
public interface UPDObjectManager {

    /**
     * UPDServerConnection keeps the returned id and passes it back on close.
     */
    UPDObjectId registerObject(Object object);

    void unregisterObject(UPDObjectId objectId);
}
