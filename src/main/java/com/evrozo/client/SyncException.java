package com.evrozo.client;

/**
 * Plain WrappedException subtype with no added state.
 */
public class SyncException extends WrappedException {
    public SyncException() {
    }

    public SyncException(final String s) {
        super(s);
    }

    public SyncException(final String s, final Throwable cause) {
        super(s, cause);
    }
}
