package com.belvario.dnp3bean.internal.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A scheduler whose own single thread only keeps time: a due task is handed to the given executor,
 * which runs it, so a long task never delays the other scheduled ones.
 *
 * <p>Only the one-shot {@link #schedule(Runnable, long, TimeUnit)} is supported. Its future's
 * {@code cancel} returns true only if the task has not started and then never will; once the task
 * has started on the executor it returns false. The future is done once the task is handed over.
 * Tasks still waiting are dropped on shutdown.
 */
public final class TaskForwardingScheduledExecutorService
    extends ForwardingScheduledExecutorService {

  private final ExecutorService executor;

  public TaskForwardingScheduledExecutorService(
      ThreadFactory threadFactory, ExecutorService executor) {
    super(createScheduler(threadFactory));
    this.executor = executor;
  }

  private static ScheduledThreadPoolExecutor createScheduler(ThreadFactory threadFactory) {
    ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1, threadFactory);
    // Timers are cancelled and rescheduled on every received frame; a cancelled one must not
    // stay queued until its (possibly very long) delay is over.
    scheduler.setRemoveOnCancelPolicy(true);
    scheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    return scheduler;
  }

  @SuppressWarnings("unchecked")
  @Override
  public CancellableScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
    // The task and its future race for one flag, so a task either runs or is cancelled.
    AtomicBoolean mayRunOrBeCancelled = new AtomicBoolean(true);
    Runnable task = () -> {
      if (mayRunOrBeCancelled.compareAndSet(true, false)) {
        command.run();
      }
    };
    ScheduledFuture<?> dueFuture = super.schedule(() -> executor.execute(task), delay, unit);
    return new CancellableScheduledFuture<Object>(
        (ScheduledFuture<Object>) dueFuture, mayRunOrBeCancelled);
  }

  @Override
  public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ScheduledFuture<?> scheduleAtFixedRate(
      Runnable command, long initialDelay, long period, TimeUnit unit) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ScheduledFuture<?> scheduleWithFixedDelay(
      Runnable command, long initialDelay, long delay, TimeUnit unit) {
    throw new UnsupportedOperationException();
  }
}
