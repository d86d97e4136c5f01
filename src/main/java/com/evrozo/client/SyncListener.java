package com.evrozo.client;

public abstract interface SyncListener
{
  public abstract void onResult(SyncContext context);

  public abstract void onDone();

  public abstract boolean isCancelled();
}
