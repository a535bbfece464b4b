package com.belvario.dnp3bean;

import java.util.Optional;

/** The event class of a point; NONE means it reports no events. */
public enum EventClass {
  NONE,
  CLASS_1,
  CLASS_2,
  CLASS_3;

  /** 0 gives NONE, 1 to 3 the class of that number, any other number nothing. */
  public static Optional<EventClass> instance(int eventClass) {
    if (eventClass < 0 || eventClass >= values().length) {
      return Optional.empty();
    }
    return Optional.of(values()[eventClass]);
  }
}
