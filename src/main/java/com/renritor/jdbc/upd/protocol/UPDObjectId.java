package com.renritor.jdbc.upd.protocol;

/**
 * The id of an object that a UPD server holds.
 */
public record UPDObjectId(long id) {
}
