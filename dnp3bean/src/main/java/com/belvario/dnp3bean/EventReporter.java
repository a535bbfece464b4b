package com.belvario.dnp3bean;

import java.util.List;
import java.util.concurrent.ExecutorService;

/** Hands events from unsolicited responses to the master's event listener on the executor. */
final class EventReporter {

  // may be null
  private final Master.EventListener eventListener;
  private final ExecutorService executor;

  EventReporter(Master.EventListener eventListener, ExecutorService executor) {
    this.eventListener = eventListener;
    this.executor = executor;
  }

  void report(List<DataPoint> events) {
    if (eventListener != null) {
      executor.execute(() -> eventListener.onEvents(events));
    }
  }
}
