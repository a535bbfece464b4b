package com.belvario.dnp3bean.internal.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LoggingConfigurator {

  // The log manager holds loggers weakly; a configured logger must stay referenced to keep its
  // level and handler.
  private static final List<Logger> configuredLoggers = new ArrayList<>();

  private LoggingConfigurator() {}

  /** Sends all log records of the named logger and its children to the console. */
  public static synchronized void enableAll(String loggerName) {
    Logger logger = Logger.getLogger(loggerName);
    ConsoleHandler handler = new ConsoleHandler();
    handler.setLevel(Level.ALL);
    logger.addHandler(handler);
    logger.setLevel(Level.ALL);
    // The root console handler would print INFO and above a second time.
    logger.setUseParentHandlers(false);
    configuredLoggers.add(logger);
  }
}
