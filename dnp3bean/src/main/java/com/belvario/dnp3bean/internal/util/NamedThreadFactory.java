/*
 * A thread factory that gives each new thread the name and a counter, e.g. "timer-1", then
 * "timer-2".
 */
package com.belvario.dnp3bean.internal.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Names its threads "name-1", "name-2", ... */
public final class NamedThreadFactory implements ThreadFactory {

  private final String name;
  /**
   * Atomic, so threads created at the same time still get distinct numbers.
   */
  private final AtomicInteger threadNumber = new AtomicInteger(1);

  public NamedThreadFactory(String name) {
    this.name = name;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    return new Thread(runnable, name + "-" + threadNumber.getAndIncrement());
  }
}
