/*
 * A listener that ignores completion and results and reports every session as cancelled.
 */
package com.evrozo.client;

public final class NoopHandler implements SyncListener {
    public final void onDone() {
    }

    public final boolean isCancelled() {
        return true;
    }

    public final void onResult(final SyncContext syncContext) {
    }
}
