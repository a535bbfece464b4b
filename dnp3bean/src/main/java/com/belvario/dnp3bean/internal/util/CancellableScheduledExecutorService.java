package com.belvario.dnp3bean.internal.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * {@link ScheduledExecutorService} wrapper that allows any task to be cancelled, even tasks that do
 * not support interruption.
 *
 * <p>This is implemented by wrapping the scheduled {@code Runnable}s and keeping track of whether
 * they have already been started or cancelled. Only {@code Runnable}s whose {@code run()} method
 * has never been invoked can be cancelled with this class.
 *
 * <p>In other words, the task must not have started being executed. Therefore, in a scenario with
 * many threads, there can be situations in which cancelling a task fails and the task still runs
 * because the {@code run()} method was invoked before.
 */
public final class CancellableScheduledExecutorService extends ForwardingScheduledExecutorService {

    public CancellableScheduledExecutorService(ScheduledExecutorService executor) {
        super(executor);
    }

    @Override
    public CancellableScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        // One flag shared by task and future; whichever side flips it first from true to false
        // wins, so a task runs or is cancelled, never both.
        AtomicBoolean mayRunOrBeCancelled = new AtomicBoolean(true);
        ScheduledFuture<?> future =
                super.schedule(new CancellableTask(command, mayRunOrBeCancelled), delay, unit);
        return new CancellableScheduledFuture<>(future, mayRunOrBeCancelled);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        // Only the Runnable one-shot schedule is wrapped; every other scheduling form is rejected
        // so no task escapes the run-or-cancel flag.
        throw new UnsupportedOperationException();
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(
            Runnable command, long initialDelay, long period, TimeUnit unit) {
        // Periodic tasks are rejected because the flag allows only one run; a second run would be
        // silently skipped.
        throw new UnsupportedOperationException();
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(
            Runnable command, long initialDelay, long delay, TimeUnit unit) {
        throw new UnsupportedOperationException();
    }

    /**
     * Runs the wrapped command at most once, and only if cancel has not already claimed the flag.
     */
    private static class CancellableTask implements Runnable {
        Runnable runnable;
        AtomicBoolean mayRunOrBeCancelled;

        CancellableTask(Runnable r, AtomicBoolean mayRunOrBeCancelled) {
            this.runnable = r;
            this.mayRunOrBeCancelled = mayRunOrBeCancelled;
        }

        @Override
        public void run() {
            // check, if task is already cancelled or if it is (about to be) running
            if (mayRunOrBeCancelled.compareAndSet(true, false)) {
                runnable.run();
            }
        }
    }
}
