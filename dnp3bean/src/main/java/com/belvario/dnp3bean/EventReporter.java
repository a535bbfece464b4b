package com.belvario.dnp3bean;

import com.google.errorprone.annotations.concurrent.GuardedBy;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Hands events from unsolicited responses to the master's event listener on the executor, one
 * response after the other in the order they were received.
 */
final class EventReporter {

  // may be null
  private final Master.EventListener eventListener;
  private final ExecutorService executor;
  @GuardedBy("this")
  private CompletableFuture<Void> lastReport = CompletableFuture.completedFuture(null);

  EventReporter(Master.EventListener eventListener, ExecutorService executor) {
    this.eventListener = eventListener;
    this.executor = executor;
  }

  synchronized void report(List<DataPoint> events) {
    if (eventListener != null) {
      lastReport = lastReport.whenCompleteAsync(
          (previous, failure) -> eventListener.onEvents(events), executor);
    }
  }
}
