package com.belvario.dnp3bean.internal.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A scheduler whose own single thread only keeps time: a due task is handed to the given executor,
 * which runs it, so a long task never delays the other scheduled ones.
 *
 * <p>Tasks are scheduled through {@link CancellableScheduledExecutorService}: only the one-shot
 * {@link #schedule(Runnable, long, TimeUnit)} is supported, its future's {@code cancel} returns
 * false once the task has started, and a cancelled task never runs. Tasks still waiting are dropped
 * on shutdown.
 */
public final class TaskForwardingScheduledExecutorService
    extends ForwardingScheduledExecutorService {

  public TaskForwardingScheduledExecutorService(
      ThreadFactory threadFactory, ExecutorService executor) {
    super(new CancellableScheduledExecutorService(new DueTaskForwarder(threadFactory, executor)));
  }

  /** Hands each task to the executor when it is due. */
  private static final class DueTaskForwarder extends ForwardingScheduledExecutorService {

    private final ExecutorService executor;

    DueTaskForwarder(ThreadFactory threadFactory, ExecutorService executor) {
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

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
      return super.schedule(() -> executor.execute(command), delay, unit);
    }
  }
}
