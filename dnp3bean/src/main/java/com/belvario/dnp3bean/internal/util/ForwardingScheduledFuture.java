/*
 * Base for scheduled futures that wrap another one. Each method passes the call to one delegate
 * fixed at construction, so a subclass can change just cancel or get and keep the rest. equals and
 * hashCode are not forwarded, so a wrapper never equals its delegate.
 */
package com.belvario.dnp3bean.internal.util;

import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Passes every call to the delegate; subclasses override what they change. */
public abstract class ForwardingScheduledFuture<V> implements ScheduledFuture<V> {

  private final ScheduledFuture<V> delegate;

  protected ForwardingScheduledFuture(ScheduledFuture<V> delegate) {
    this.delegate = delegate;
  }

  @Override
  public long getDelay(TimeUnit unit) {
    return delegate.getDelay(unit);
  }

  @Override
  public int compareTo(Delayed other) {
    // Orders by the delegate's remaining delay, so a wrapper sorts exactly where its delegate
    // would.
    return delegate.compareTo(other);
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    // The result is the delegate's, e.g. false once the task has already completed there.
    return delegate.cancel(mayInterruptIfRunning);
  }

  @Override
  public boolean isCancelled() {
    return delegate.isCancelled();
  }

  @Override
  public boolean isDone() {
    return delegate.isDone();
  }

  @Override
  public V get() throws InterruptedException, ExecutionException {
    return delegate.get();
  }

  @Override
  public V get(long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
    return delegate.get(timeout, unit);
  }
}
