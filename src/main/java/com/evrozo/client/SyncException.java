/*
 * An exception type with no state of its own; each constructor hands its arguments to
 * WrappedException.
 */
package com.evrozo.client;

public class SyncException extends WrappedException {
    public SyncException() {
    }

    public SyncException(final String message) {
        super(message);
    }

    public SyncException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
