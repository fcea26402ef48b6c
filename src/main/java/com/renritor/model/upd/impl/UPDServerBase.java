/*
 * Hands out ids from a counter and keeps registered objects in a concurrent map, so registration,
 * removal and lookup can run on several threads. getObject also checks the stored object's type.
 */
package com.renritor.model.upd.impl;

import com.renritor.jdbc.upd.protocol.UPDException;
import com.renritor.jdbc.upd.protocol.UPDObjectId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds the objects of a UPD server by id.
 */
public abstract class UPDServerBase implements UPDObjectManager {

    private final AtomicLong lastObjectId = new AtomicLong();
    private final Map<UPDObjectId, Object> objects = new ConcurrentHashMap<>();

    @Override
    public UPDObjectId registerObject(Object object) {
        // Ids start at 1 and are never reused, since the counter only grows.
        UPDObjectId objectId = new UPDObjectId(lastObjectId.incrementAndGet());
        objects.put(objectId, object);
        return objectId;
    }

    @Override
    public void unregisterObject(UPDObjectId objectId) {
        objects.remove(objectId);
    }

    public <T> T getObject(Class<T> type, UPDObjectId objectId) throws UPDException {
        Object object = objects.get(objectId);
        // A missing id gives null, which fails isInstance, so an unknown id and a wrong type both
        // throw. For example, an unknown id 7 gives "No UPDServerConnection with id 7".
        if (!type.isInstance(object)) {
            throw new UPDException("No " + type.getSimpleName() + " with id " + objectId.id());
        }
        return type.cast(object);
    }
}
