package com.evrozo.client;

public abstract interface SyncListener
{
  public abstract void processSyncResult(SyncContext context);

  public abstract void operationDone();

  public abstract boolean isCancelled();
}
