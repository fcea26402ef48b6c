/*
 * Checked exception for UPD calls; UPDMessageHandler sends its message back as a reply's error
 * text.
 */
package com.renritor.jdbc.upd.protocol;

public class UPDException extends Exception {

    public UPDException(String message) {
        super(message);
    }

    public UPDException(Throwable cause) {
        super(cause);
    }

    public UPDException(String message, Throwable cause) {
        super(message, cause);
    }
}
