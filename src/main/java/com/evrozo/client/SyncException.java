package com.evrozo.client;

/**
 * Plain WrappedException subtype with no added state.
 */
public final class SyncException extends WrappedException {
    public SyncException() {
    }

    public SyncException(final String s) {
        super(s);
    }
}
