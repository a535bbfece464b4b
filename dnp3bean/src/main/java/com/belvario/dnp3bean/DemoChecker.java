package com.belvario.dnp3bean;

import java.time.Duration;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/** This is a demo build: every master and outstation is closed one hour after it was built. */
final class DemoChecker {

  private static final Logger logger = Logger.getLogger(DemoChecker.class.getName());

  private static final Duration DEMO_DURATION = Duration.ofHours(1);

  private DemoChecker() {}

  /** Schedules closing the given master or outstation when the demo time is over. */
  static Future<?> closeAfterDemoExpiration(
      AutoCloseable closeable, ScheduledExecutorService scheduledExecutor) {
    return scheduledExecutor.schedule(
        () -> {
          logger.warning("The demo time of " + DEMO_DURATION.toMinutes()
              + " minutes is over. Closing " + closeable.getClass().getSimpleName() + ".");
          try {
            closeable.close();
          } catch (Exception e) {
            logger.warning("Error closing after demo expiration: " + e.getMessage());
          }
        },
        DEMO_DURATION.toNanos(),
        TimeUnit.NANOSECONDS);
  }
}
