/*
 * Checks that a Future from TaskForwardingScheduledExecutorService, whose tasks run on the given
 * executor, refuses cancel once its task has started. It also checks that a task cancelled before
 * its delay runs out never runs.
 */
package com.belvario.dnp3bean.internal.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.Test;

class TaskForwardingScheduledExecutorServiceTest {

  @Test
  void cancelFailsOnceTaskStartedAndACancelledTaskNeverRuns() throws Exception {
    ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("test"));
    TaskForwardingScheduledExecutorService scheduler = new TaskForwardingScheduledExecutorService(
        new NamedThreadFactory("test-scheduler"), executor);
    try {
      CountDownLatch started = new CountDownLatch(1);
      CountDownLatch release = new CountDownLatch(1);
      // The task holds until release is counted down, so it is surely still running when cancel is
      // tried.
      Future<?> running = scheduler.schedule(() -> {
        started.countDown();
        UninterruptibleHelper.uninterruptibleAwait(release);
      }, 0, TimeUnit.MILLISECONDS);
      assertTrue(started.await(5, TimeUnit.SECONDS));
      assertFalse(running.cancel(false));
      release.countDown();

      AtomicBoolean ran = new AtomicBoolean();
      // Cancelled before its 50 ms delay ends; the 200 ms sleep goes well past its due time to
      // show it never ran.
      Future<?> cancelled = scheduler.schedule(() -> ran.set(true), 50, TimeUnit.MILLISECONDS);
      assertTrue(cancelled.cancel(false));
      Thread.sleep(200);
      assertFalse(ran.get());
    } finally {
      executor.shutdown();
      scheduler.shutdown();
    }
  }
}
