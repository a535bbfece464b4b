/*
 * Future handed out for tasks scheduled by the cancellable executor. It shares one AtomicBoolean
 * with the wrapped task, so either cancelling or running takes the flag, never both.
 */
package com.belvario.dnp3bean.internal.util;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

public class CancellableScheduledFuture<V> extends ForwardingScheduledFuture<V> {

    private final ScheduledFuture<?> future;
    private final AtomicBoolean mayRunOrBeCancelled;

    CancellableScheduledFuture(ScheduledFuture<V> future, AtomicBoolean mayRunOrBeCancelled) {
        super(future);
        this.future = future;
        this.mayRunOrBeCancelled = mayRunOrBeCancelled;
    }

    /**
     * @return cancellation success or no task actually cancelled, because already (being) executed.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Flipping the flag first makes the task's own compareAndSet fail, so it will not run. If
        // the task already took the flag, it has started and false is returned.
        if (mayRunOrBeCancelled.compareAndSet(true, false)) {
            // Never interrupts, whatever mayInterruptIfRunning says.
            future.cancel(false);
            return true;
        }

        return false;
    }
}
