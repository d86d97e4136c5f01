/*
 * Callbacks for a sync run: a result with its context, a completion signal, and a query for
 * cancellation.
 */
package com.evrozo.client;

public interface SyncListener
{
  void onResult(SyncContext context);

  void onDone();

  boolean isCancelled();
}
