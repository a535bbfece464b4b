/*
 * Base for scheduled executors that wrap another one. Each call, including shutdown and
 * termination, goes unchanged to one delegate that is fixed at construction, so the wrapper has
 * the delegate's threads and lifecycle. A subclass changes behaviour by overriding single methods.
 * An override does not redirect the other overloads: a subclass that overrides only
 * schedule(Runnable, ...) still lets schedule(Callable, ...), submit and execute reach the
 * delegate untouched.
 */
package com.belvario.dnp3bean.internal.util;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Passes every call to the delegate; subclasses override what they change. */
public abstract class ForwardingScheduledExecutorService implements ScheduledExecutorService {

  /**
   * Not checked for null, so a null delegate fails on the first forwarded call, not here.
   */
  private final ScheduledExecutorService delegate;

  protected ForwardingScheduledExecutorService(ScheduledExecutorService delegate) {
    this.delegate = delegate;
  }

  /**
   * Returns the delegate's own future, so cancelling it acts on the delegate's task directly.
   */
  @Override
  public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
    return delegate.schedule(command, delay, unit);
  }

  @Override
  public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
    return delegate.schedule(callable, delay, unit);
  }

  @Override
  public ScheduledFuture<?> scheduleAtFixedRate(
      Runnable command, long initialDelay, long period, TimeUnit unit) {
    return delegate.scheduleAtFixedRate(command, initialDelay, period, unit);
  }

  @Override
  public ScheduledFuture<?> scheduleWithFixedDelay(
      Runnable command, long initialDelay, long delay, TimeUnit unit) {
    return delegate.scheduleWithFixedDelay(command, initialDelay, delay, unit);
  }

  /**
   * The delegate decides what shutting down means; once it is shut down, the forwarded schedule
   * and submit calls reach a shut-down delegate.
   */
  @Override
  public void shutdown() {
    delegate.shutdown();
  }

  @Override
  public List<Runnable> shutdownNow() {
    return delegate.shutdownNow();
  }

  @Override
  public boolean isShutdown() {
    return delegate.isShutdown();
  }

  @Override
  public boolean isTerminated() {
    return delegate.isTerminated();
  }

  /**
   * This wrapper starts no threads of its own, so waiting for termination here waits only for the
   * delegate.
   */
  @Override
  public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
    return delegate.awaitTermination(timeout, unit);
  }

  @Override
  public <T> Future<T> submit(Callable<T> task) {
    return delegate.submit(task);
  }

  @Override
  public <T> Future<T> submit(Runnable task, T result) {
    return delegate.submit(task, result);
  }

  @Override
  public Future<?> submit(Runnable task) {
    return delegate.submit(task);
  }

  @Override
  public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks)
      throws InterruptedException {
    return delegate.invokeAll(tasks);
  }

  @Override
  public <T> List<Future<T>> invokeAll(
      Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
      throws InterruptedException {
    return delegate.invokeAll(tasks, timeout, unit);
  }

  @Override
  public <T> T invokeAny(Collection<? extends Callable<T>> tasks)
      throws InterruptedException, ExecutionException {
    return delegate.invokeAny(tasks);
  }

  @Override
  public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
    return delegate.invokeAny(tasks, timeout, unit);
  }

  /**
   * Runs on the delegate with no delay or wrapping.
   */
  @Override
  public void execute(Runnable command) {
    delegate.execute(command);
  }
}
